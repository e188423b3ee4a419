/*
 * Stand-in for the maker's web servers (hosts ending in .example), for tries and tests on this machine.
 * Not part of the app. Run from the repository root (ports 80 and 443 need root):
 *   java stubs/webserver/StandInServer.java [dataDir storeDir [httpsPort httpPort]]
 * Defaults: stubs/webserver/data, .webserver, 443, 80. The JVM of the app reaches it through
 * stubs/webserver/hosts and trusts its certificate (stubs/webserver/server.p12) through
 * stubs/webserver/truststore.jks. It answers GET, POST and HEAD alike:
 * - any host: files from <dataDir>/<host>/<path> (also <path>.html, <path>/index.html), with an
 *   explicit Content-Length, a Last-Modified date, no chunking and no gzip; 404 otherwise;
 * - templates.example /templates/index.php?...request=upload&sheet=N: keeps the posted note picture
 *   as <storeDir>/uploads/<n>-sheet<N>.png;
 * - www.crashreports.example /xmpp/crash_report.php: keeps the posted crash log as
 *   <storeDir>/crashreports/<n>.txt;
 * - www.appmaker.example /c?<name> (port 80): counts the click as a line <name> in <storeDir>/clicks.txt;
 * - notes.example /sign-in-with-twitter.php: a page whose link goes back to the app's callback
 *   bothermenotestwiauth://notes.example/sign-in-with-twitter.php?oauth_token=...&oauth_token_secret=...&oauth_verifier=...;
 * - notes.example /twitter/update.php: a tweet, form-encoded status=<text>&media_data=<base64 PNG>,
 *   with the header Authorization: OAuth oauth_token="..." (401 without a token): keeps the picture as
 *   <storeDir>/tweets/<n>.png and the text as <storeDir>/tweets/<n>.txt, answers {"id":<n>};
 * - any host /stand-in/store: the absolute path of <storeDir> (tests read what was kept there).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
	static File data, store;

	public static void main(String[] args) throws Exception {
		data = new File(args.length > 0 ? args[0] : "stubs/webserver/data").getAbsoluteFile();
		store = new File(args.length > 1 ? args[1] : ".webserver").getAbsoluteFile();
		int httpsPort = args.length > 2 ? Integer.parseInt(args[2]) : 443;
		int httpPort = args.length > 3 ? Integer.parseInt(args[3]) : 80;
		store.mkdirs();

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(data.getParentFile(), "server.p12"))) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 50);
		for (HttpServer s : new HttpServer[] { https, http }) {
			s.createContext("/", StandInServer::handle);
			s.setExecutor(Executors.newFixedThreadPool(4));
			s.start();
		}
		System.out.println("stand-in web server: https " + httpsPort + ", http " + httpPort + ", data " + data + ", store " + store);
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":.*", "").toLowerCase();
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			System.out.println(ex.getRequestMethod() + " " + host + path + (query != null ? "?" + query : "") + " (" + body.length + " bytes)");
			if (path.equals("/stand-in/store")) {
				send(ex, 200, "text/plain", (store.getPath() + "\n").getBytes(StandardCharsets.UTF_8), 0);
			} else if (host.equals("templates.example") && path.equals("/templates/index.php") && query != null && query.contains("request=upload")) {
				String sheet = param(query, "sheet");
				File f = keep("uploads", "-sheet" + sheet + ".png", body);
				send(ex, 200, "text/plain", ("OK: upload stored as " + f.getName() + "\n").getBytes(StandardCharsets.UTF_8), 0);
			} else if (host.equals("www.crashreports.example") && path.equals("/xmpp/crash_report.php")) {
				File f = keep("crashreports", ".txt", body);
				send(ex, 200, "text/plain", ("OK: crash report stored as " + f.getName() + "\n").getBytes(StandardCharsets.UTF_8), 0);
			} else if (host.equals("www.appmaker.example") && path.equals("/c")) {
				synchronized (StandInServer.class) {
					Files.write(new File(store, "clicks.txt").toPath(), ((query == null ? "" : query) + "\n").getBytes(StandardCharsets.UTF_8),
							StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				}
				send(ex, 200, "text/plain", "OK\n".getBytes(StandardCharsets.UTF_8), 0);
			} else if (host.equals("notes.example") && path.equals("/sign-in-with-twitter.php")) {
				String token = Long.toHexString(System.nanoTime());
				String back = "bothermenotestwiauth://notes.example/sign-in-with-twitter.php?oauth_token=" + token
						+ "&amp;oauth_token_secret=s" + token + "&amp;oauth_verifier=v" + token;
				String page = "<html><head><title>Sign in with Twitter (stand-in)</title></head><body>"
						+ "<p><a id=\"authorize\" href=\"" + back + "\">Authorize app</a></p></body></html>";
				send(ex, 200, "text/html", page.getBytes(StandardCharsets.UTF_8), 0);
			} else if (host.equals("notes.example") && path.equals("/twitter/update.php")) {
				String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
				if (!auth.matches("OAuth .*oauth_token=\"[^\"]+\".*")) {
					send(ex, 401, "application/json", "{\"error\":\"not signed in\"}".getBytes(StandardCharsets.UTF_8), 0);
					return;
				}
				String form = new String(body, StandardCharsets.UTF_8);
				File f = keep("tweets", ".png", Base64.getDecoder().decode(param(form, "media_data")));
				Files.write(new File(f.getParentFile(), f.getName().replace(".png", ".txt")).toPath(), param(form, "status").getBytes(StandardCharsets.UTF_8));
				send(ex, 200, "application/json", ("{\"id\":" + f.getName().replace(".png", "") + "}").getBytes(StandardCharsets.UTF_8), 0);
			} else {
				File f = new File(new File(data, host), path);
				if (f.isDirectory())
					f = new File(f, "index.html");
				else if (!f.isFile())
					f = new File(f.getPath() + ".html");
				if (!f.getCanonicalPath().startsWith(data.getCanonicalPath() + File.separator) || !f.isFile()) {
					send(ex, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8), 0);
				} else {
					String name = f.getName();
					String type = name.endsWith(".png") ? "image/png" : name.endsWith(".txt") ? "text/plain" : "text/html";
					send(ex, 200, type, Files.readAllBytes(f.toPath()), f.lastModified());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", ("Error: " + e + "\n").getBytes(StandardCharsets.UTF_8), 0);
		} finally {
			ex.close();
		}
	}

	static String param(String query, String name) {
		for (String p : query.split("&"))
			if (p.startsWith(name + "="))
				return URLDecoder.decode(p.substring(name.length() + 1), StandardCharsets.UTF_8);
		return "";
	}

	// keeps a posted body as <store>/<folder>/<next number><suffix>
	static synchronized File keep(String folder, String suffix, byte[] body) throws IOException {
		File dir = new File(store, folder);
		dir.mkdirs();
		File f;
		for (int n = 1; ; n++) {
			f = new File(dir, n + suffix);
			if (!f.exists())
				break;
		}
		Files.write(f.toPath(), body);
		return f;
	}

	// explicit Content-Length (never chunked), Last-Modified (now if the body is made here)
	static void send(HttpExchange ex, int code, String type, byte[] body, long modified) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
				Instant.ofEpochMilli(modified > 0 ? modified : System.currentTimeMillis()).atOffset(ZoneOffset.UTC)));
		boolean head = ex.getRequestMethod().equals("HEAD");
		if (head || body.length == 0) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(code, -1);
		} else {
			ex.sendResponseHeaders(code, body.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		}
	}
}
