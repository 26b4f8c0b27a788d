// Stand-in for the app's server, written from the app's own calls (util/CreateJsonCmd and the
// code that reads the replies): the data it holds in memory, loaded from a plain seed file.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class State {

	// order status: 0 open, 1 sent to a driver, 2 taken, 3 driving (or ended, not settled), 5 settled, 6 cancelled
	public static class Driver {
		public String bh, password, name, tel, photo, agentId = "1", imei = "", loginImei = "", licenceExpiry = "2099-12-31";
		public int level = 5, drivingYears;
		public boolean stopped, regularBus, sameDes, callerIdOrder;
		public double balance, lat, lon;
		public String gpsValid, gpsSpeed, gpsDirection, gpsTime;
	}

	public static class Order {
		public String orderid, driverbh = "", tel, contact = "", startaddress = "", endaddress = "", daijiatime = "",
				plate = "", plate_num = "", remark = "", companyClientName = "", startLonLat = "null", card;
		public int status, user_type = 2, useStartTime = 1;
		public double yjamount, hotelfee;
		public String starttime, endtime, firstwait, paymodeText, rule, chargeruleid;
		public double totalprice, waitprice, distance, agentTc, driverIncome;
		public long djtime, waittime, settledAt;
		Integer settledDaysAgo;
	}

	public static class Member {
		public String tel, password, name, code;
		public int type; // 1 member card, 0 or 3 on account, 4 hotel
		public double balance;
		public boolean stopped;
	}

	public static class Coupon {
		public String bh;
		public double price;
		public boolean used;
	}

	public static class Notice {
		public String id, title, content, pushTime;
		public List<String> readBy = new ArrayList<String>();
	}

	public static class Comment {
		public String driverbh, content, createTime, clientTel;
		public int score;
	}

	public static class AccountLog {
		public String driverbh, action, remark, dateTime;
		public double income, amount;
		Integer daysAgo;
	}

	public static class Binding {
		public String driverbh, clientTel, createTime;
		public int status;
		public double giftAmount;
	}

	public static class Client {
		public String tel;
		public boolean appUser;
	}

	public static class Advice {
		public String driverName, tel, agentID, content, time;
	}

	public static class Recharge {
		public String outTradeNo, driverBh;
		public double amount;
		public boolean paid;
	}

	public static class Config {
		public String agentName = "", agentTel = "", partner = "", sellerID = "";
		public double tcRate, minBalance, bindGift;
		public JsonObject version;
		public List<String[]> faq = new ArrayList<String[]>();
	}

	public Config config = new Config();
	public List<Driver> drivers = new ArrayList<Driver>();
	public List<Order> orders = new ArrayList<Order>();
	public List<Member> members = new ArrayList<Member>();
	public List<Coupon> coupons = new ArrayList<Coupon>();
	public List<Notice> notices = new ArrayList<Notice>();
	public List<Comment> comments = new ArrayList<Comment>();
	public List<AccountLog> accountLogs = new ArrayList<AccountLog>();
	public List<Binding> bindings = new ArrayList<Binding>();
	public List<Client> clients = new ArrayList<Client>();
	public List<Advice> advices = new ArrayList<Advice>();
	public List<Recharge> recharges = new ArrayList<Recharge>();
	/** charge rules by member type ("default" for the others): rule_time, rule_value, rule_wait */
	public JsonObject rules = new JsonObject();
	public transient KeyPair keys;
	transient int seq = 1000;

	static final long DAY = 24L * 3600 * 1000;

	public static State load(Path seed) throws Exception {
		State s;
		try (Reader r = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
			s = new Gson().fromJson(r, State.class);
		}
		long now = System.currentTimeMillis();
		for (Order o : s.orders) {
			if (o.settledDaysAgo != null) {
				o.settledAt = now - o.settledDaysAgo * DAY;
			}
		}
		for (AccountLog l : s.accountLogs) {
			if (l.daysAgo != null) {
				l.dateTime = time(now - l.daysAgo * DAY);
			}
		}
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		s.keys = g.generateKeyPair();
		return s;
	}

	public Driver driver(String bh) {
		for (Driver d : drivers) {
			if (d.bh.equalsIgnoreCase(bh == null ? "" : bh)) {
				return d;
			}
		}
		return null;
	}

	public Order order(String id) {
		for (Order o : orders) {
			if (o.orderid.equals(id)) {
				return o;
			}
		}
		return null;
	}

	public Member member(String tel) {
		for (Member m : members) {
			if (m.tel.equals(tel)) {
				return m;
			}
		}
		return null;
	}

	/** the driver's current order: taken or driving, oldest first */
	public Order currentOrder(String bh) {
		for (Order o : orders) {
			if (o.driverbh.equalsIgnoreCase(bh) && (o.status == 2 || o.status == 3)) {
				return o;
			}
		}
		return null;
	}

	public void log(Driver d, String action, double delta, String remark) {
		AccountLog l = new AccountLog();
		l.driverbh = d.bh;
		l.action = action;
		l.income = delta > 0 ? r2(delta) : 0;
		l.amount = delta < 0 ? r2(-delta) : 0;
		l.remark = remark;
		l.dateTime = time(System.currentTimeMillis());
		accountLogs.add(l);
		d.balance = r2(d.balance + delta);
	}

	String nextId(String prefix) {
		return prefix + (++seq);
	}

	static String time(long t) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
	}

	static double r2(double v) {
		return Math.round(v * 100) / 100.0;
	}
}
