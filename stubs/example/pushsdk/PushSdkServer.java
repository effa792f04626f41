// Stand-in for the SDK's server at push-sdk.example, which these machines lack: a JDK HTTP server on
// 127.0.0.1:80 (reached through stubs/hosts) that keeps what it is sent in memory and answers from
// it. The tests start it, put info records in and read back what it kept.
package example.pushsdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushSdkServer {
	private static HttpServer server;
	private static final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>();
	private static final List<Map<String, String>> logs = new CopyOnWriteArrayList<>();
	private static final List<String[]> infos = new CopyOnWriteArrayList<>();

	public static synchronized void start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			server.createContext("/", PushSdkServer::handle);
			server.start();
		}
	}

	/** Stops answering, as when the server can't be reached. */
	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** Keeps an info record for a package, numbered after the ones kept before it. */
	public static synchronized void addInfo(String pkgname, String title, String text, String url) {
		infos.add(new String[] {String.valueOf(infos.size() + 1), pkgname, title, text,
				LocalDate.now().toString(), url});
	}

	/** The last registration posted for a device and package, or null. */
	public static Map<String, String> registration(String duid, String pkgname) {
		return registrations.get(duid + "/" + pkgname);
	}

	/** The start and stop entries posted, oldest first. */
	public static List<Map<String, String>> logs() {
		return new ArrayList<>(logs);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String body;
		switch (exchange.getRequestURI().getPath()) {
		case "/and_manage/regdevice.php":
			registrations.put(form.get("duid") + "/" + form.get("pkgname"), form);
			body = "OK";
			break;
		case "/and_manage/logdevice.php":
			logs.add(form);
			body = "OK";
			break;
		case "/and_manage/getnewinfo.php":
			body = newestInfo(form.get("pkgname"));
			break;
		case "/and_manage/defaulturl.php":
			body = infoPage();
			break;
		default:
			body = null;
		}
		byte[] bytes = (body == null ? "Not Found" : body).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> parseForm(String query) {
		Map<String, String> form = new HashMap<>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static String newestInfo(String pkgname) {
		for (int i = infos.size() - 1; i >= 0; i--) {
			if (infos.get(i)[1].equals(pkgname)) {
				return String.join(",", infos.get(i));
			}
		}
		return "0";
	}

	private static String infoPage() {
		StringBuilder page = new StringBuilder("<html><body>");
		for (String[] info : infos) {
			page.append("<h2>").append(info[2]).append("</h2><p>").append(info[3])
					.append("</p><a href=\"").append(info[5]).append("\">").append(info[5]).append("</a>");
		}
		return page.append("</body></html>").toString();
	}
}
