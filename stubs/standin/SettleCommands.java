// Stand-in for the app's server, written from the app's own calls: member types, charge rules,
// vouchers and the settlement of an order (TypeChangeTask, MMbCardActivity, SettleActivity,
// help/SettleHelp, task/SettleTask, VouchersActivity, CreateJsonCmd.getDDJSCmdJson).
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static standin.LoginCommands.num;
import static standin.OrderCommands.result;
import static standin.OrderCommands.s;

class SettleCommands {

	static String handle(State st, String cmd, JsonObject in) {
		State.Member m = st.member(s(in, "mobile"));
		State.Order o = st.order(s(in, "orderid"));
		switch (cmd) {
		case "JIESUANMODE":
			return typeChange(st, in).toString();
		case "GETUSERTYPE": // the pay ways open to the customer, as SettleHelp.parsePayway numbers them
			return m == null ? "0;2" : m.type == 1 ? "0;1;2" : "0;3;2";
		case "GETUSEROTHERINFO": // result: the customer's type (4: none), balance and last SMS code
			JsonObject r = new JsonObject();
			r.addProperty("cmd", cmd);
			r.addProperty("result", m == null ? 4 : m.type);
			r.addProperty("vacancies", m == null ? "0" : String.valueOf(m.balance));
			r.addProperty("code", m == null || m.code == null ? "" : m.code);
			return r.toString();
		case "SENDCODEMSG": // 0 not sent, 1 sent, 2 not a member, 3 no balance, 4 hotel customer
			int code = o == null ? 0 : m == null ? 2 : m.type == 4 ? 4 : m.type == 1 && m.balance <= 0 ? 3 : 1;
			if (code == 1) {
				m.code = String.valueOf(1000 + new java.util.Random().nextInt(9000));
			}
			return intResult(cmd, code).toString();
		case "QUREYCOUPON":
			State.Coupon c = coupon(st, s(in, "couponBh"));
			r = intResult(cmd, c == null || c.used ? 1 : 0);
			if (c != null && !c.used) {
				r.addProperty("price", String.valueOf(c.price));
			}
			return r.toString();
		case "DDJS":
			return settle(st, in).toString();
		default:
			return null;
		}
	}

	/**
	 * Settlement type 1 cash, 2 member card, 3 the order's own, 4 on account. The result is the
	 * order's customer type then (0/3 on account, 1 member, 2 non-member, 4 hotel), 5 when the card
	 * or password fails, 6 when the card has no balance; with it the rules for that type.
	 */
	static JsonObject typeChange(State st, JsonObject in) {
		State.Order o = st.order(s(in, "orderID"));
		State.Member m = st.member(s(in, "clientTel"));
		String type = s(in, "jiesuanType");
		int code;
		if (o == null) {
			code = 5;
		} else if ("1".equals(type)) {
			code = 2;
		} else if ("3".equals(type)) {
			code = o.user_type;
		} else if (m == null || m.stopped || !pwdOk(m, s(in, "password"))
				|| ("2".equals(type) ? m.type != 1 : m.type != 0 && m.type != 3)) {
			code = 5;
		} else {
			code = "2".equals(type) && m.balance <= 0 ? 6 : m.type;
		}
		JsonObject r = intResult("JIESUANMODE", code);
		if (code < 5) {
			o.user_type = code;
			o.card = m != null && code != 2 ? m.tel : o.card;
			r.addProperty("ishotelorder", o.hotelfee);
			JsonElement rules = st.rules.has(String.valueOf(code)) ? st.rules.get(String.valueOf(code)) : st.rules.get("default");
			for (String k : new String[] { "rule_time", "rule_value", "rule_wait" }) {
				r.add(k, rules.getAsJsonObject().get(k));
			}
		}
		return r;
	}

	/**
	 * DDJS: 0 settled, 1 not this driver's open order or a bad voucher, 2 card or password wrong,
	 * 3 card balance short (yue, voucher), 4 settled already, 5 card stopped.
	 */
	static JsonObject settle(State st, JsonObject in) {
		State.Driver d = st.driver(s(in, "driverbh"));
		State.Order o = st.order(s(in, "orderid"));
		if (o != null && o.status == 5) {
			return result("DDJS", "4");
		}
		if (d == null || o == null || (o.status != 2 && o.status != 3) || !o.driverbh.equalsIgnoreCase(d.bh)) {
			return result("DDJS", "1");
		}
		double total = num(s(in, "totalprice")) + num(s(in, "waitprice")), due = total, voucher = 0, card = 0, account = 0;
		String[] modes = s(in, "paymode").split(";"), rules = s(in, "rule").split(";", -1);
		State.Coupon coupon = null;
		State.Member m = null;
		boolean cash = false, onCard = false;
		for (int i = 0; i < modes.length; i++) {
			String rule = i < rules.length ? rules[i] : "";
			if (modes[i].equals("0")) {
				cash = true;
			} else if (modes[i].equals("2")) {
				coupon = coupon(st, rule);
				if (coupon == null || coupon.used) {
					return result("DDJS", "1");
				}
			} else if (modes[i].equals("1") || modes[i].equals("3")) {
				String[] cp = rule.split(",", 2);
				m = st.member(cp[0]);
				onCard = modes[i].equals("1");
				if (m == null || cp.length < 2 || !pwdOk(m, cp[1])) {
					return result("DDJS", "2");
				}
				if (m.stopped) {
					return result("DDJS", "5");
				}
			}
		}
		if (coupon != null) {
			voucher = Math.min(coupon.price, due);
			due -= voucher;
		}
		if (m != null && onCard) {
			if (m.balance < due && !cash) {
				JsonObject r = result("DDJS", "3");
				r.addProperty("yue", m.balance);
				r.addProperty("voucher", voucher);
				return r;
			}
			card = Math.max(0, Math.min(m.balance, due));
		} else if (m != null) {
			account = due;
		}
		due -= card + account;
		if (coupon != null) {
			coupon.used = true;
		}
		if (m != null) {
			m.balance = State.r2(m.balance - card - account);
		}
		o.status = 5;
		o.settledAt = System.currentTimeMillis();
		o.totalprice = num(s(in, "totalprice"));
		o.waitprice = num(s(in, "waitprice"));
		o.distance = num(s(in, "distance"));
		o.djtime = (long) num(s(in, "djtime"));
		o.waittime = (long) num(s(in, "waittime"));
		o.endaddress = s(in, "endaddrs").isEmpty() ? o.endaddress : s(in, "endaddrs");
		o.plate = s(in, "plate");
		o.plate_num = s(in, "plate_num");
		o.rule = s(in, "rule");
		o.chargeruleid = s(in, "chargeruleid");
		o.agentTc = State.r2(total * st.config.tcRate);
		o.driverIncome = State.r2(total - o.agentTc);
		o.paymodeText = (due > 0 || total == 0 ? " 现金" + State.r2(due) : "") + (card > 0 ? " 会员卡" + State.r2(card) : "")
				+ (account > 0 ? " 挂账" + State.r2(account) : "") + (voucher > 0 ? " 代金券" + State.r2(voucher) : "");
		o.paymodeText = o.paymodeText.trim();
		// the driver kept the cash: his account gets his income less that cash
		st.log(d, "单号:" + o.orderid, o.driverIncome - due, "订单结算 " + o.paymodeText + " 提成" + o.agentTc);
		for (State.Binding b : st.bindings) {
			State.Driver binder = st.driver(b.driverbh);
			if (b.clientTel.equals(o.tel) && b.status == 0 && binder != null) {
				b.status = 1;
				b.giftAmount = st.config.bindGift;
				st.log(binder, "单号:" + o.orderid, b.giftAmount, "绑定客户首单获赠");
			}
		}
		return result("DDJS", "0");
	}

	/** the default charge rules as a page (MyConstants.url_price) */
	static String pricePage(State st) {
		JsonObject rules = st.rules.getAsJsonObject("default");
		StringBuilder sb = new StringBuilder("<html><body><h3>收费标准</h3><table>");
		for (JsonElement t : rules.getAsJsonArray("rule_time")) {
			JsonObject tj = t.getAsJsonObject();
			for (JsonElement v : rules.getAsJsonArray("rule_value")) {
				JsonObject vj = v.getAsJsonObject();
				if (s(vj, "ruletime_id").equals(s(tj, "id"))) {
					sb.append("<tr><td>").append(s(tj, "start_time")).append("-").append(s(tj, "end_time")).append("</td><td>")
							.append(s(vj, "scope_min")).append("-").append(s(vj, "scope_max")).append("</td><td>")
							.append(s(vj, "scope_value")).append("元</td></tr>");
				}
			}
		}
		return sb.append("</table></body></html>").toString();
	}

	static boolean pwdOk(State.Member m, String pwd) {
		return !pwd.isEmpty() && (pwd.equals(m.password) || pwd.equals(m.code));
	}

	static State.Coupon coupon(State st, String bh) {
		for (State.Coupon c : st.coupons) {
			if (c.bh.equalsIgnoreCase(bh.trim())) {
				return c;
			}
		}
		return null;
	}

	static JsonObject intResult(String cmd, int code) {
		JsonObject j = new JsonObject();
		j.addProperty("cmd", cmd);
		j.addProperty("result", code);
		return j;
	}
}
