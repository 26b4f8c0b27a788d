// Stand-in for the app's server, written from the app's own calls: login, logout, heartbeat,
// the state tab's figures and the drivers nearby (LoginActivity, DogService, StateActivity,
// MyLocationHelp).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import static standin.OrderCommands.result;
import static standin.OrderCommands.s;

class LoginCommands {

	static String handle(State st, String cmd, JsonObject in) {
		State.Driver d = st.driver(s(in, "driverbh"));
		switch (cmd) {
		case "LOGIN":
			return login(st, in).toString();
		case "QUIT":
			if (d != null) {
				d.loginImei = "";
			}
			return result(cmd, d == null ? "1" : "0").toString();
		case "GPS":
			if (d == null) {
				return result(cmd, "1").toString();
			}
			double lat = num(s(in, "latitude")), lon = num(s(in, "longitude"));
			if (lat != 0 || lon != 0) {
				d.lat = lat;
				d.lon = lon;
			}
			d.gpsValid = s(in, "valid");
			d.gpsSpeed = s(in, "speed");
			d.gpsDirection = s(in, "direction");
			d.gpsTime = s(in, "datetime");
			return result(cmd, "0").toString();
		case "FINDJOB":
			for (State.Order o : st.orders) {
				if (o.status == 1 && d != null && o.driverbh.equalsIgnoreCase(d.bh)) {
					return OrderCommands.pushMessage("DISTRIBUTEORDER", o).toString();
				}
			}
			return "";
		case "INCOMESTATISTICS":
			return income(st, d).toString();
		case "SAMEDES":
			if (d != null) {
				d.sameDes = "1".equals(s(in, "type"));
			}
			return result(cmd, d == null ? "1" : "0").toString();
		case "DRIVERLIST":
			return nearby(st, in).toString();
		default:
			return null;
		}
	}

	static JsonObject login(State st, JsonObject in) {
		State.Driver d = st.driver(s(in, "username"));
		String imei = s(in, "imei");
		String code = "0";
		if (d == null || !d.password.equals(s(in, "userpwd"))) {
			code = "1";
		} else if (!d.agentId.equals(s(in, "agentID"))) {
			code = "3";
		} else if (!d.imei.isEmpty() && !d.imei.equals(imei)) {
			code = "2";
		} else if (d.stopped) {
			code = "4";
		} else if (d.regularBus) {
			code = "5";
		} else if (d.balance < st.config.minBalance) {
			code = "6";
		} else if (LocalDate.parse(d.licenceExpiry).isBefore(LocalDate.now())) {
			code = "7";
		} else if (!d.loginImei.isEmpty() && !d.loginImei.equals(imei)) {
			code = "8";
		}
		JsonObject r = result("LOGIN", code);
		if (code.equals("0")) {
			d.loginImei = imei;
			int unread = 0;
			for (State.Notice n : st.notices) {
				unread += n.readBy.contains(d.bh) ? 0 : 1;
			}
			r.addProperty("drivername", d.name);
			r.addProperty("driverphotourl", d.photo);
			r.addProperty("driverLevel", String.valueOf(d.level));
			r.addProperty("noticeCount", String.valueOf(unread));
			r.addProperty("isNewOrder", d.callerIdOrder ? "1" : "0"); // the caller-ID order switch
		}
		return r;
	}

	/** yesterday's and this month's income from the driver's settled orders, and the balance */
	static JsonObject income(State st, State.Driver d) {
		JsonObject r = result("INCOMESTATISTICS", d == null ? "1" : "0");
		if (d == null) {
			return r;
		}
		LocalDate today = LocalDate.now();
		double yesterday = 0, month = 0;
		for (State.Order o : st.orders) {
			if (o.status == 5 && o.driverbh.equalsIgnoreCase(d.bh)) {
				LocalDate day = LocalDate.ofInstant(java.time.Instant.ofEpochMilli(o.settledAt), ZoneId.systemDefault());
				yesterday += day.equals(today.minusDays(1)) ? o.driverIncome : 0;
				month += day.getYear() == today.getYear() && day.getMonth() == today.getMonth() ? o.driverIncome : 0;
			}
		}
		r.addProperty("yesterdayincome", String.valueOf(State.r2(yesterday)));
		r.addProperty("monthincome", String.valueOf(State.r2(month)));
		r.addProperty("balance", String.valueOf(d.balance));
		r.addProperty("driverphotourl", d.photo);
		return r;
	}

	/** drivers by their last reported positions, nearest first: maxdriver others, maxcardriver regular-bus drivers */
	static JsonArray nearby(State st, JsonObject in) {
		final double lon = num(s(in, "lon")), lat = num(s(in, "lat"));
		int maxDriver = (int) num(s(in, "maxdriver")), maxBus = (int) num(s(in, "maxcardriver"));
		List<State.Driver> list = new ArrayList<State.Driver>();
		for (State.Driver d : st.drivers) {
			if ((d.lat != 0 || d.lon != 0) && !d.stopped && !d.bh.equalsIgnoreCase(s(in, "driverbh"))) {
				list.add(d);
			}
		}
		list.sort((a, b) -> Double.compare(km(lat, lon, a), km(lat, lon, b)));
		JsonArray arr = new JsonArray();
		for (State.Driver d : list) {
			if (d.regularBus ? maxBus-- <= 0 : maxDriver-- <= 0) {
				continue;
			}
			int count = 0;
			for (State.Order o : st.orders) {
				count += o.status == 5 && o.driverbh.equalsIgnoreCase(d.bh) ? 1 : 0;
			}
			JsonObject j = new JsonObject();
			j.addProperty("driverBh", d.bh);
			j.addProperty("driverName", d.name);
			j.addProperty("driverTel", d.tel);
			j.addProperty("driverLon", String.valueOf(d.lon));
			j.addProperty("driverLat", String.valueOf(d.lat));
			j.addProperty("driverStatus", d.regularBus ? "班车司机" : st.currentOrder(d.bh) != null ? "服务中" : "空闲");
			j.addProperty("drivingExper", d.drivingYears + "年");
			j.addProperty("agentName", st.config.agentName);
			j.addProperty("agentTel", st.config.agentTel);
			j.addProperty("distance", String.format("%.1fkm", km(lat, lon, d)));
			j.addProperty("daijiaCount", String.valueOf(count));
			j.addProperty("driverPhotoUrl", d.photo);
			j.addProperty("driverLevel", String.valueOf(d.level));
			arr.add(j);
		}
		return arr;
	}

	static double km(double lat, double lon, State.Driver d) {
		double p = Math.PI / 180;
		double a = Math.pow(Math.sin((d.lat - lat) * p / 2), 2)
				+ Math.cos(lat * p) * Math.cos(d.lat * p) * Math.pow(Math.sin((d.lon - lon) * p / 2), 2);
		return 12742 * Math.asin(Math.sqrt(a));
	}

	static double num(String v) {
		try {
			return Double.parseDouble(v);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
