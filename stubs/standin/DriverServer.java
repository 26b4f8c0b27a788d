// Stand-in for the app's server, written from the app's own calls: the URLs that util/UtilTools
// builds, answered over HTTP on this machine from the in-memory State (seeded from seed.json).
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class DriverServer {

	private final HttpServer http;
	private final State state;

	private DriverServer(HttpServer http, State state) {
		this.http = http;
		this.state = state;
	}

	public static DriverServer start(int port) throws Exception {
		return start(port, Paths.get("stubs/standin/seed.json"));
	}

	public static DriverServer start(int port, Path seed) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		DriverServer server = new DriverServer(http, State.load(seed));
		http.createContext("/", server::serve);
		http.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		DriverServer s = start(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/standin/seed.json"));
		System.out.println("driver server stand-in on port " + s.getPort());
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public State getState() {
		return state;
	}

	public void stop() {
		http.stop(0);
	}

	/** Sends the order to the driver as the dispatcher does; returns the push message MyReceiver reads. */
	public String dispatch(String orderId, String driverBh) {
		synchronized (state) {
			State.Order o = state.order(orderId);
			if (o == null || o.status > 1) {
				return null;
			}
			o.status = 1;
			o.driverbh = driverBh;
			return OrderCommands.pushMessage("DISTRIBUTEORDER", o).toString();
		}
	}

	/** Cancels the order; returns the push message for its driver. */
	public String cancel(String orderId) {
		synchronized (state) {
			State.Order o = state.order(orderId);
			if (o == null) {
				return null;
			}
			o.status = 6;
			return OrderCommands.pushMessage("CANCELORDER", o).toString();
		}
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> form = parse(ex.getRequestURI().getRawQuery());
		form.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String type = "application/json;charset=UTF-8";
		byte[] body;
		int code = 200;
		synchronized (state) {
			String reply = null;
			if (path.endsWith("/driverService/driver.do")) {
				reply = command(form.get("content"));
			} else if (path.endsWith("/driverService/notice.do")) {
				reply = AccountCommands.noticePage(state, form.get("nid"));
				type = "text/html;charset=UTF-8";
			} else if (path.endsWith("/driverService/faq_driver.do")) {
				reply = AccountCommands.faqPage(state);
				type = "text/html;charset=UTF-8";
			} else if (path.endsWith("/driverService/price.do")) {
				reply = SettleCommands.pricePage(state);
				type = "text/html;charset=UTF-8";
			} else if (path.endsWith("/aliPayService/aliPaycheck.do")) {
				reply = AccountCommands.aliPaycheck(state, form);
			} else if (path.matches("/[^/]+/APPLink/[^/]+/driver\\.json") && state.config.version != null) {
				JsonObject v = state.config.version.deepCopy();
				if (v.has("apkUrl") && v.get("apkUrl").getAsString().startsWith("/")) {
					v.addProperty("apkUrl", "http://" + ex.getRequestHeaders().getFirst("Host") + v.get("apkUrl").getAsString());
				}
				reply = v.toString();
			}
			body = reply == null ? null : reply.getBytes(StandardCharsets.UTF_8);
			if (body == null) {
				for (State.Driver d : state.drivers) {
					if (path.equals(d.photo)) {
						body = photo(d.bh);
						type = "image/png";
					}
				}
			}
		}
		if (body == null) {
			code = 404;
			body = new byte[0];
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Answers one JSON command from the app; the reply text is what its callers parse. */
	String command(String content) {
		JsonObject in;
		try {
			in = JsonParser.parseString(content).getAsJsonObject();
		} catch (RuntimeException e) {
			return "{\"result\":\"1\"}";
		}
		String cmd = OrderCommands.s(in, "cmd");
		String reply = LoginCommands.handle(state, cmd, in);
		if (reply == null) {
			reply = OrderCommands.handle(state, cmd, in);
		}
		if (reply == null) {
			reply = SettleCommands.handle(state, cmd, in);
		}
		if (reply == null) {
			reply = AccountCommands.handle(state, cmd, in);
		}
		return reply != null ? reply : OrderCommands.result(cmd, "1").toString();
	}

	static Map<String, String> parse(String raw) {
		Map<String, String> m = new HashMap<String, String>();
		if (raw != null && !raw.isEmpty()) {
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				String k = i < 0 ? pair : pair.substring(0, i);
				m.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
						i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	/** a small solid square, its colour taken from the driver number */
	static byte[] photo(String bh) throws IOException {
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((bh.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
		for (int y = 0; y < 48; y++) {
			for (int x = 0; x < 48; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
