// Stand-in for the app's feedback and version server, which can't be had. POST /feedback appends
// the text it receives, and a newline, to the file named on the command line; GET /version answers
// the version it was started with.
// Run: java stubs/server/incellserver/IncellServer.java PORT FEEDBACK_FILE VERSION
package incellserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class IncellServer {

	public static HttpServer start(int port, final Path feedbackFile, final String version)
			throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/feedback", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				if (!"POST".equals(exchange.getRequestMethod())) {
					answer(exchange, 405, "");
					return;
				}
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				InputStream in = exchange.getRequestBody();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;)
					text.write(buffer, 0, n);
				text.write('\n');
				synchronized (IncellServer.class) {
					Files.write(feedbackFile, text.toByteArray(), StandardOpenOption.CREATE,
							StandardOpenOption.APPEND);
				}
				answer(exchange, 200, "ok");
			}
		});
		server.createContext("/version", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange, 200, version);
			}
		});
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Paths.get(args[1]), args[2]);
		System.out.println("listening on localhost:" + args[0]);
	}
}
