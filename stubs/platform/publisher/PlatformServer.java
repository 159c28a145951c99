/*
 * Stand-in for the publisher platform, for runs and tests on loopback: it serves the files of a
 * folder (GET and HEAD; in .xml files "${base}" becomes the address it was reached at) and
 * answers the platform's two calls:
 *   GET /rest/apps/library?urlScheme=S  the address of S/library.xml in the folder, or null;
 *   GET /rest/url/isValid?url=U         whether the folder holds U's files/data/bookinfo.xml.
 * Like the real platform, isValid answers from another host: a request that reaches it as
 * anything but "localhost" is redirected to localhost, so point the app at 127.0.0.1.
 */
package publisher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PlatformServer {
	private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	private final File folder;
	private final HttpServer server;

	public PlatformServer(File folder) throws IOException {
		this.folder = folder.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The address to give the app as its platform_url setting. */
	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			URI uri = exchange.getRequestURI();
			String host = exchange.getRequestHeaders().getFirst("Host");
			String base = "http://" + host;
			String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
			if (uri.getPath().equals("/rest/apps/library")) {
				String scheme = parameter(query, "urlScheme").replace("://", "");
				String address = !scheme.isEmpty() && file("/" + scheme + "/library.xml") != null
						? base + "/" + scheme + "/library.xml" : "null";
				send(exchange, 200, XML_HEADER + "<customAppLibraryFileDTO><libraryFile>"
						+ address + "</libraryFile></customAppLibraryFileDTO>");
			} else if (uri.getPath().equals("/rest/url/isValid")) {
				if (!host.startsWith("localhost:")) {
					exchange.getResponseHeaders().set("Location", "http://localhost:"
							+ server.getAddress().getPort() + uri.getRawPath() + "?" + query);
					send(exchange, 302, "");
					return;
				}
				String path = URI.create(parameter(query, "url")).getPath();
				boolean valid = path != null && file(path + "/files/data/bookinfo.xml") != null;
				send(exchange, 200, XML_HEADER + "<response><isValid>" + valid
						+ "</isValid><code>" + (valid ? 1 : 0) + "</code></response>");
			} else {
				File file = file(uri.getPath());
				if (file == null) {
					send(exchange, 404, "");
				} else if (file.getName().endsWith(".xml")) {
					send(exchange, 200, new String(Files.readAllBytes(file.toPath()),
							StandardCharsets.UTF_8).replace("${base}", base));
				} else {
					send(exchange, 200, Files.readAllBytes(file.toPath()));
				}
			}
		} catch (RuntimeException e) {
			send(exchange, 400, "");
		}
	}

	/** The folder's file at a request path (runs of slashes count as one), or null. */
	private File file(String path) throws IOException {
		File file = new File(folder, path.replaceAll("/+", "/")).getCanonicalFile();
		return file.isFile() && file.toPath().startsWith(folder.toPath()) ? file : null;
	}

	/** The value of a query parameter; the rest of the query for the last one, as sent. */
	private static String parameter(String query, String name) {
		int start = query.indexOf(name + "=");
		if (start < 0)
			return "";
		int end = query.indexOf('&', start);
		return query.substring(start + name.length() + 1, end < 0 ? query.length() : end);
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		boolean head = exchange.getRequestMethod().equals("HEAD");
		exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
		if (!head) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
		}
		exchange.close();
	}
}
