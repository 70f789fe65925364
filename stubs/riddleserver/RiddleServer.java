// Stand-in for the app's riddle server (the real one can't be had); not the real server.
// Plain com.sun.net.httpserver + org.json; an in-memory store loaded from seed.json.
package riddleserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

public class RiddleServer {
	static final Pattern REL = Pattern.compile("today([+-]\\d+)?( \\d\\d:\\d\\d(:\\d\\d)?)?");
	static final Pattern API = Pattern.compile("/api/(\\w+)\\.aspx");

	final Map<String, JSONArray> db = new LinkedHashMap<>();
	/** Served bytes: "img/<name>" (icons, pictures) and "apk/<name>" (packages). */
	final Map<String, byte[]> files = new HashMap<>();
	final Api api = new Api(this);
	HttpServer http;

	public static RiddleServer start(int port) throws Exception {
		RiddleServer s = new RiddleServer();
		s.reset();
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.http.createContext("/", s::handle);
		s.http.start();
		return s;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Reloads seed.json (path from -Driddleserver.seed, default stubs/riddleserver/seed.json). */
	public void reset() throws Exception {
		String path = System.getProperty("riddleserver.seed", "stubs/riddleserver/seed.json");
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
		JSONObject defs = seed.has("_defaults") ? seed.getJSONObject("_defaults") : new JSONObject();
		synchronized (db) {
			db.clear();
			files.clear();
			for (Iterator<String> it = seed.keys(); it.hasNext();) {
				String t = it.next();
				if (t.startsWith("_")) continue;
				JSONArray rows = seed.getJSONArray(t), out = new JSONArray();
				JSONObject d = defs.has(t) ? defs.getJSONObject(t) : new JSONObject();
				for (int i = 0; i < rows.length(); i++) {
					JSONObject r = new JSONObject(d.toString()), s = rows.getJSONObject(i);
					for (Iterator<String> k = s.keys(); k.hasNext();) {
						String key = k.next();
						r.put(key, s.getString(key));
					}
					for (Iterator<String> k = r.keys(); k.hasNext();) {
						String key = k.next();
						r.put(key, date(r.getString(key)));
					}
					out.put(r);
				}
				db.put(t, out);
			}
			JSONArray users = table("users");
			for (int i = 0; i < users.length(); i++) {
				String icon = users.getJSONObject(i).getString("USERICONURL");
				if (!files.containsKey("img/" + icon)) files.put("img/" + icon, png(Color.getHSBColor(i * 0.13f, 0.6f, 0.9f)));
			}
			JSONArray vs = table("versions");
			for (int i = 0; i < vs.length(); i++) files.put("apk/" + vs.getJSONObject(i).getString("APKNAME"), apk(vs.getJSONObject(i).toString()));
		}
	}

	/** The live rows of one store table (created empty if absent). */
	public JSONArray table(String name) {
		synchronized (db) {
			return db.computeIfAbsent(name, k -> new JSONArray());
		}
	}

	public static void main(String[] args) throws Exception {
		RiddleServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 9880);
		System.out.println("riddle stand-in server listening on http://127.0.0.1:" + s.port() + "/api/");
	}

	/** "today", "today+10", "today-3", optionally followed by " HH:mm:ss", becomes a real date. */
	static String date(String v) {
		Matcher m = REL.matcher(v);
		if (!m.matches()) return v;
		return LocalDate.now().plusDays(m.group(1) == null ? 0 : Integer.parseInt(m.group(1))) + (m.group(2) == null ? "" : m.group(2));
	}

	static byte[] png(Color c) throws IOException {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 64; y++) img.setRGB(x, y, c.getRGB());
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		return b.toByteArray();
	}

	/**
	 * Builds a zip whose only entry is version.json, holding the version row as JSON. It is served
	 * under apk/ with the Android package content type, but it has no AndroidManifest.xml, which
	 * every real Android package carries, so Android will not install it.
	 */
	static byte[] apk(String info) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			z.putNextEntry(new ZipEntry("version.json"));
			z.write(info.getBytes(StandardCharsets.UTF_8));
		}
		return b.toByteArray();
	}

	void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = new HashMap<>();
			form(ex.getRequestURI().getRawQuery(), q);
			byte[] body = ex.getRequestBody().readAllBytes();
			String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			byte[][] file = new byte[1][];
			if (ct.startsWith("multipart/form-data")) multipart(body, ct, q, file);
			else if (ct.startsWith("application/x-www-form-urlencoded")) form(new String(body, StandardCharsets.UTF_8), q);
			Matcher m = API.matcher(path);
			Object r = null;
			String type = "application/json; charset=utf-8";
			synchronized (db) {
				if (path.startsWith("/api/img/") || path.startsWith("/api/apk/")) {
					String key = path.substring(5);
					r = files.get(key);
					type = key.startsWith("apk/") ? "application/vnd.android.package-archive" : key.endsWith(".jpg") || key.endsWith(".jpeg") ? "image/jpeg" : "image/png";
				} else if (m.matches()) {
					r = api.call(m.group(1), q, file[0], q.get("filename"));
				}
			}
			byte[] out;
			if (r == null) {
				send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			} else if (r instanceof byte[]) out = (byte[]) r;
			else {
				out = r.toString().getBytes(StandardCharsets.UTF_8);
				if (r instanceof String) type = "text/html; charset=utf-8";
			}
			send(ex, 200, type, out);
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	static void send(HttpExchange ex, int code, String type, byte[] out) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		if (out.length > 0) ex.getResponseBody().write(out);
		ex.close();
	}

	static void form(String s, Map<String, String> q) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			try {
				q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			} catch (Exception e) { // a bad escape: keep the raw text
				q.put(i < 0 ? kv : kv.substring(0, i), i < 0 ? "" : kv.substring(i + 1));
			}
		}
	}

	/** Text parts go into q; the first part with a filename is the file (its name in q "filename"). */
	static void multipart(byte[] body, String ct, Map<String, String> q, byte[][] file) {
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
		if (!b.find()) return;
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split("--" + Pattern.quote(b.group(1)))) {
			int h = part.indexOf("\r\n\r\n");
			if (h < 0) continue;
			String head = part.substring(0, h), data = part.substring(h + 4);
			if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
			Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(head), f = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
			if (f.find()) {
				if (file[0] == null) {
					file[0] = bytes;
					q.put("filename", f.group(1));
				}
			} else if (n.find()) q.put(n.group(1), new String(bytes, StandardCharsets.UTF_8));
		}
	}
}
