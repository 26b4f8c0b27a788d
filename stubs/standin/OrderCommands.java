// Stand-in for the app's server, written from the app's own calls: the driver's orders, from
// dispatch to the end of the drive (MyReceiver, RecOrderActivity, MyOrderHelp, CreateOrderHelp,
// CancleOrderActivity, DJ_DisActivity, DJ_TimeActivity, DJHelp).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class OrderCommands {

	static String handle(State st, String cmd, JsonObject in) {
		String bh = s(in, "driverbh");
		State.Order o = st.order(s(in, "orderid"));
		boolean mine = o != null && o.driverbh.equalsIgnoreCase(bh);
		switch (cmd) {
		case "DDXX":
			JsonObject r = new JsonObject();
			r.addProperty("cmd", cmd);
			JsonArray arr = new JsonArray();
			for (State.Order c : st.orders) {
				if (c.driverbh.equalsIgnoreCase(bh) && (c.status == 2 || c.status == 3)) {
					arr.add(orderJson(st, c));
				}
			}
			r.add("order", arr);
			return r.toString();
		case "RWQD": // taking an order sent to this driver, or an open one
			if (o != null && st.driver(bh) != null && (o.status == 0 || o.status == 1 && mine)) {
				o.status = 2;
				o.driverbh = st.driver(bh).bh;
				return result(cmd, "0").toString();
			}
			return result(cmd, "1").toString();
		case "NORESP": // refused or timed out: the order is open again
			if (o != null && o.status == 1 && mine) {
				o.status = 0;
				o.driverbh = "";
				return result(cmd, "0").toString();
			}
			return result(cmd, "1").toString();
		case "NEWORDER":
			return result(cmd, newOrder(st, in)).toString();
		case "CALLORDER": // a call the driver made no order of; cancels his order for that number
			State.Order c = st.currentOrder(bh);
			if (c == null || !c.tel.equals(s(in, "contacttel"))) {
				c = new State.Order();
				c.orderid = st.nextId("C");
				c.driverbh = bh;
				c.tel = s(in, "contacttel");
				c.daijiatime = State.time(System.currentTimeMillis());
				st.orders.add(c);
			}
			c.status = (int) LoginCommands.num(s(in, "orderstatus"));
			c.remark = s(in, "remark");
			return result(cmd, "0").toString();
		case "RWKS":
			if (!mine || o.status != 2 && o.status != 3) {
				return result(cmd, "1").toString();
			}
			o.status = 3;
			if (o.starttime == null) {
				o.starttime = State.time(System.currentTimeMillis());
			}
			r = result(cmd, "0");
			r.addProperty("starttime", o.starttime);
			return r.toString();
		case "FIRSTWAIT":
			if (!mine || o.status != 3) {
				return result(cmd, "1").toString();
			}
			o.firstwait = State.time(System.currentTimeMillis());
			return result(cmd, "0").toString();
		case "RWJS":
			if (!mine || o.status != 3 || o.starttime == null) {
				return result(cmd, "1").toString();
			}
			r = result(cmd, o.endtime == null ? "0" : "2");
			if (o.endtime == null) {
				o.endtime = State.time(System.currentTimeMillis());
			}
			r.addProperty("endtime", o.endtime);
			return r.toString();
		default:
			return null;
		}
	}

	/** 0 made (the driver's current order), 1 unknown driver or no phone, 2 the driver has an order already */
	static String newOrder(State st, JsonObject in) {
		State.Driver d = st.driver(s(in, "driverbh"));
		if (d == null || s(in, "contacttel").isEmpty()) {
			return "1";
		}
		if (st.currentOrder(d.bh) != null) {
			return "2";
		}
		State.Order o = new State.Order();
		o.orderid = st.nextId("N");
		o.driverbh = d.bh;
		o.status = 2;
		o.tel = s(in, "contacttel");
		o.contact = s(in, "usename");
		o.startaddress = s(in, "startaddress");
		o.plate = s(in, "plate");
		o.plate_num = s(in, "plate_num");
		o.daijiatime = State.time(System.currentTimeMillis());
		State.Member m = st.member(o.tel);
		o.user_type = m == null ? 2 : m.type;
		st.orders.add(o);
		return "0";
	}

	/** the order as model/OrderInfo reads it */
	static JsonObject orderJson(State st, State.Order o) {
		JsonObject j = new JsonObject();
		j.addProperty("orderid", o.orderid);
		j.addProperty("daijiatime", o.daijiatime);
		j.addProperty("tel", o.tel);
		j.addProperty("yuyueTel", o.tel);
		j.addProperty("contact", o.contact);
		j.addProperty("startaddress", o.startaddress);
		j.addProperty("endaddress", o.endaddress);
		j.addProperty("status", o.status);
		j.addProperty("yjamount", o.yjamount);
		j.addProperty("plate", o.plate);
		j.addProperty("plate_num", o.plate_num);
		j.addProperty("remark", o.remark);
		j.addProperty("companyClientName", o.companyClientName);
		j.addProperty("startLonLat", o.startLonLat);
		j.addProperty("user_type", o.user_type);
		j.addProperty("driver_bh", o.driverbh);
		j.addProperty("useStartTime", o.useStartTime);
		if (o.starttime != null) {
			j.addProperty("startTime", o.starttime);
		}
		if (o.endtime != null) {
			j.addProperty("endTime", o.endtime);
		}
		JsonArray same = new JsonArray();
		for (State.Driver d : st.drivers) {
			if (d.sameDes && !d.bh.equalsIgnoreCase(o.driverbh)) {
				JsonObject sd = new JsonObject();
				sd.addProperty("name", d.name);
				sd.addProperty("registTel", d.tel);
				same.add(sd);
			}
		}
		j.add("sameDesDrivers", same);
		return j;
	}

	/** the push message receiver/MyReceiver reads: DISTRIBUTEORDER or CANCELORDER */
	static JsonObject pushMessage(String cmd, State.Order o) {
		JsonObject j = new JsonObject();
		j.addProperty("cmd", cmd);
		j.addProperty("orderid", o.orderid);
		j.addProperty("startadds", o.startaddress);
		j.addProperty("driverbh", o.driverbh);
		return j;
	}

	static JsonObject result(String cmd, String code) {
		JsonObject j = new JsonObject();
		j.addProperty("cmd", cmd);
		j.addProperty("result", code);
		return j;
	}

	static String s(JsonObject in, String key) {
		JsonElement e = in.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}
}
