// Stand-in for the app's server, written from the app's own calls: the "more" tab's screens
// (comments, income, account log, notices, feedback, password, client binding), the notice and
// FAQ pages and the recharge order for AlipayActivity.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static standin.LoginCommands.num;
import static standin.OrderCommands.result;
import static standin.OrderCommands.s;

class AccountCommands {

	static String handle(State st, String cmd, JsonObject in) {
		String bh = s(in, "driverbh").isEmpty() ? s(in, "driverBh") : s(in, "driverbh");
		State.Driver d = st.driver(bh);
		JsonArray arr = new JsonArray();
		switch (cmd) {
		case "COMMENTLIST": // 10 a page, newest first
			List<State.Comment> cs = new ArrayList<State.Comment>();
			for (State.Comment c : st.comments) {
				if (c.driverbh.equalsIgnoreCase(bh)) {
					cs.add(c);
				}
			}
			cs.sort(Comparator.comparing((State.Comment c) -> c.createTime).reversed());
			for (State.Comment c : page(cs, s(in, "page"), 10)) {
				JsonObject j = new JsonObject();
				j.addProperty("content", c.content);
				j.addProperty("createTime", c.createTime);
				j.addProperty("clientTel", c.clientTel);
				j.addProperty("score", c.score);
				arr.add(j);
			}
			return arr.toString();
		case "ORDERINCOMELIST": // type 1 yesterday, 2 this month, 3 all; 40 a page
			List<State.Order> os = new ArrayList<State.Order>();
			LocalDate today = LocalDate.now();
			for (State.Order o : st.orders) {
				LocalDate day = LocalDate.ofInstant(java.time.Instant.ofEpochMilli(o.settledAt), ZoneId.systemDefault());
				String type = s(in, "type");
				if (o.status == 5 && o.driverbh.equalsIgnoreCase(bh) && (type.equals("1") ? day.equals(today.minusDays(1))
						: !type.equals("2") || day.withDayOfMonth(1).equals(today.withDayOfMonth(1)))) {
					os.add(o);
				}
			}
			os.sort(Comparator.comparingLong((State.Order o) -> o.settledAt).reversed());
			for (State.Order o : page(os, s(in, "page"), 40)) {
				JsonObject j = new JsonObject();
				j.addProperty("dateTime", State.time(o.settledAt));
				j.addProperty("incomeAmount", o.driverIncome);
				j.addProperty("orderID", o.orderid);
				arr.add(j);
			}
			return arr.toString();
		case "ORDERINCOMEINFO":
			State.Order o = st.order(s(in, "orderid"));
			JsonObject r = new JsonObject();
			if (o != null && o.status == 5) {
				r.addProperty("payAmount", String.valueOf(o.totalprice));
				r.addProperty("waitamount", String.valueOf(o.waitprice));
				r.addProperty("totalamount", String.valueOf(State.r2(o.totalprice + o.waitprice)));
				r.addProperty("distance", String.valueOf(o.distance));
				r.addProperty("paymode", o.paymodeText);
				r.addProperty("agentticheng", String.valueOf(o.agentTc));
				r.addProperty("driverticheng", String.valueOf(o.driverIncome));
				r.addProperty("starttime", o.starttime == null ? "" : o.starttime);
				r.addProperty("endtime", o.endtime == null ? "" : o.endtime);
				r.addProperty("startaddress", o.startaddress);
				r.addProperty("endaddress", o.endaddress);
			}
			return r.toString();
		case "DRIVERACCOUNTLOG": // 40 a page, newest first
			List<State.AccountLog> ls = new ArrayList<State.AccountLog>();
			for (State.AccountLog l : st.accountLogs) {
				if (l.driverbh.equalsIgnoreCase(bh)) {
					ls.add(l);
				}
			}
			ls.sort(Comparator.comparing((State.AccountLog l) -> l.dateTime).reversed());
			for (State.AccountLog l : page(ls, s(in, "page"), 40)) {
				JsonObject j = new JsonObject();
				j.addProperty("action", l.action);
				j.addProperty("income", String.valueOf(l.income));
				j.addProperty("amount", String.valueOf(l.amount));
				j.addProperty("remark", l.remark);
				j.addProperty("dateTime", l.dateTime);
				arr.add(j);
			}
			return arr.toString();
		case "NOTICELIST": // 10 a page, newest first; flag 1 read by this driver
			List<State.Notice> ns = new ArrayList<State.Notice>(st.notices);
			ns.sort(Comparator.comparing((State.Notice n) -> n.pushTime).reversed());
			for (State.Notice n : page(ns, s(in, "page"), 10)) {
				JsonObject j = new JsonObject();
				j.addProperty("id", n.id);
				j.addProperty("title", n.title);
				j.addProperty("pushTime", n.pushTime);
				j.addProperty("flag", n.readBy.contains(d == null ? bh : d.bh) ? 1 : 0);
				arr.add(j);
			}
			return arr.toString();
		case "NOTICEREAD": // 0 marked read, 1 no such notice or driver
			State.Notice n = notice(st, s(in, "nid"));
			if (n == null || d == null) {
				return result(cmd, "1").toString();
			}
			if (!n.readBy.contains(d.bh)) {
				n.readBy.add(d.bh);
			}
			return result(cmd, "0").toString();
		case "ADVICEBACK":
			if (s(in, "adviceContent").trim().isEmpty()) {
				return result(cmd, "1").toString();
			}
			State.Advice a = new State.Advice();
			a.driverName = s(in, "driverName");
			a.tel = s(in, "DriverTel");
			a.agentID = s(in, "agentID");
			a.content = s(in, "adviceContent");
			a.time = State.time(System.currentTimeMillis());
			st.advices.add(a);
			return result(cmd, "0").toString();
		case "CHANGEPASSWORD":
			if (d == null || s(in, "newPassword").isEmpty()) {
				return SettleCommands.intResult(cmd, 1).toString();
			}
			d.password = s(in, "newPassword");
			return SettleCommands.intResult(cmd, 0).toString();
		case "XIAZAIKEHUDUAN": // 0 bound, 1 failed, 2 bound already, 3 the number has ordered through the client app
			String tel = s(in, "tel").trim();
			if (d == null || tel.isEmpty()) {
				return result(cmd, "1").toString();
			}
			for (State.Binding b : st.bindings) {
				if (b.clientTel.equals(tel)) {
					return result(cmd, "2").toString();
				}
			}
			for (State.Client c : st.clients) {
				if (c.tel.equals(tel) && c.appUser) {
					return result(cmd, "3").toString();
				}
			}
			State.Binding b = new State.Binding();
			b.driverbh = d.bh;
			b.clientTel = tel;
			b.createTime = State.time(System.currentTimeMillis());
			st.bindings.add(b);
			return result(cmd, "0").toString();
		case "DRIVERBINDINGCLIENT":
			for (State.Binding x : st.bindings) {
				if (x.driverbh.equalsIgnoreCase(bh)) {
					JsonObject j = new JsonObject();
					j.addProperty("createTime", x.createTime);
					j.addProperty("clientTel", x.clientTel);
					j.addProperty("status", x.status);
					j.addProperty("giftAmount", x.giftAmount);
					arr.add(j);
				}
			}
			return arr.toString();
		default:
			return null;
		}
	}

	static <T> List<T> page(List<T> all, String page, int size) {
		int from = Math.max(0, ((int) num(page) - 1) * size);
		return from >= all.size() ? new ArrayList<T>() : all.subList(from, Math.min(all.size(), from + size));
	}

	static State.Notice notice(State st, String id) {
		for (State.Notice n : st.notices) {
			if (n.id.equals(id)) {
				return n;
			}
		}
		return null;
	}

	static String noticePage(State st, String nid) {
		State.Notice n = notice(st, nid);
		return n == null ? null : "<html><body><h3>" + n.title + "</h3><p>" + n.pushTime + "</p><p>" + n.content + "</p></body></html>";
	}

	static String faqPage(State st) {
		StringBuilder sb = new StringBuilder("<html><body><h3>常见问题</h3>");
		for (String[] qa : st.config.faq) {
			sb.append("<p><b>").append(qa[0]).append("</b><br/>").append(qa[1]).append("</p>");
		}
		return sb.append("</body></html>").toString();
	}

	/**
	 * A recharge order for a known driver (result 1) to be signed with the private key it carries
	 * (PKCS#8, Base64) and paid through Alipay; it stays unpaid here, so no balance changes. 0 refused.
	 */
	static String aliPaycheck(State st, Map<String, String> form) {
		State.Driver d = st.driver(form.get("accountNum"));
		double amount = num(form.get("amount"));
		JsonObject r = new JsonObject();
		r.addProperty("result", d == null || amount <= 0 ? 0 : 1);
		if (d != null && amount > 0) {
			State.Recharge c = new State.Recharge();
			c.outTradeNo = st.nextId(new java.text.SimpleDateFormat("MMddHHmmss").format(new java.util.Date()));
			c.driverBh = d.bh;
			c.amount = amount;
			st.recharges.add(c);
			r.addProperty("partner", st.config.partner);
			r.addProperty("sellerID", st.config.sellerID);
			r.addProperty("outTradeNo", c.outTradeNo);
			r.addProperty("subject", "账户充值");
			r.addProperty("body", "司机" + d.bh + "充值" + amount + "元");
			r.addProperty("totalFee", String.format("%.2f", amount));
			r.addProperty("notifyUrl", "/aliPayService/notify.do");
			r.addProperty("privateKey", Base64.getEncoder().encodeToString(st.keys.getPrivate().getEncoded()));
		}
		return r.toString();
	}
}
