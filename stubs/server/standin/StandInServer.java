/*
 * Stand-in server for the hosts the app reaches, which can't be had here: the alert feeds of
 * www.missingkids.com (an RSS 2.0 channel per state, built from stubs/alerts.txt, with placeholder
 * photos) and the podcast search service of my.podcast.com (a results page built from
 * stubs/catalog.txt). It listens on port 80 of this machine; stubs/hosts points both hosts here.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServer {
	static final Path DIR = Paths.get("stubs");
	static final int PORT = 80;

	/** Alert records: state, date (yyyy-MM-dd HH:mm, UTC), title, description, link, photo path. */
	static final List<String[]> ALERTS = new CopyOnWriteArrayList<String[]>();
	static HttpServer server;

	/** Starts the server once; each call sets the records back to those of stubs/alerts.txt. */
	public static synchronized void start() throws IOException {
		ALERTS.clear();
		ALERTS.addAll(records("alerts.txt"));
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/missingkids/servlet/XmlServlet", StandInServer::feed);
		server.createContext("/photos/", StandInServer::photo);
		server.createContext("/_service/search_sphinx1.php", StandInServer::search);
		server.start();
	}

	/** Adds an alert record while the server runs; the next read of its feeds shows it. */
	public static void addAlert(String state, String date, String title, String description, String link,
			String photo) {
		ALERTS.add(new String[] { state, date, title, description, link, photo });
	}

	static List<String[]> records(String file) throws IOException {
		List<String[]> output = new ArrayList<String[]>();
		for (String line : Files.readAllLines(DIR.resolve(file), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				output.add(line.split("\\|"));
			}
		}
		return output;
	}

	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> output = new HashMap<String, String>();
		String q = ex.getRequestURI().getRawQuery();
		if (q != null) {
			for (String pair : q.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					output.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return output;
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
	}

	/** The national feed, without a state, has every alert; a state's feed has that state's. Newest first. */
	static void feed(HttpExchange ex) throws IOException {
		String state = query(ex).get("state");
		List<String[]> alerts = new ArrayList<String[]>();
		for (String[] a : ALERTS) {
			if (state == null || state.equals(a[0])) {
				alerts.add(a);
			}
		}
		alerts.sort((a, b) -> b[1].compareTo(a[1]));

		SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		SimpleDateFormat out = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		in.setTimeZone(TimeZone.getTimeZone("UTC"));
		out.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder buf = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n");
		buf.append("<title>").append(state == null ? "AMBER Alerts" : "AMBER Alerts for " + state).append("</title>\n");
		buf.append("<link>http://www.missingkids.com</link>\n");
		buf.append("<description>Current AMBER alerts").append(state == null ? "" : " in " + state).append("</description>\n");
		for (String[] a : alerts) {
			try {
				buf.append("<item><title>").append(xml(a[2])).append("</title><description>").append(xml(a[3]))
						.append("</description><link>").append(xml(a[4])).append("</link><pubDate>")
						.append(out.format(in.parse(a[1]))).append("</pubDate><enclosure url=\"http://www.missingkids.com")
						.append(xml(a[5])).append("\" type=\"image/png\"/></item>\n");
			} catch (java.text.ParseException e) {
				throw new IOException(e);
			}
		}
		buf.append("</channel></rss>\n");
		send(ex, "application/rss+xml", buf.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Every photo is the same placeholder. */
	static void photo(HttpExchange ex) throws IOException {
		send(ex, "image/png", Files.readAllBytes(DIR.resolve("photo.png")));
	}

	/** Catalog entries whose title or description holds q, case-insensitively, in the service's page form. */
	static void search(HttpExchange ex) throws IOException {
		String q = query(ex).getOrDefault("q", "").toLowerCase(Locale.US);
		StringBuilder buf = new StringBuilder("<html><body>\n");
		for (String[] c : records("catalog.txt")) {
			if ((c[1] + "\n" + c[2]).toLowerCase(Locale.US).contains(q)) {
				buf.append("<div><a href=\"javascript:feedMe('").append(c[0]).append("','0','0','0','").append(c[1])
						.append("')\">").append(xml(c[1])).append("</a><br><span class='smallFont'>")
						.append(xml(c[2])).append("</span></div>\n");
			}
		}
		buf.append("</body></html>\n");
		send(ex, "text/html", buf.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
