// Stand-in for the demo's servlet1 server, which is not part of the project.
// Started with `java stubs/Servlet1Stub.java`; answers /servlet1/request on 127.0.0.1:8080
// with 200 and the request's method, query string and body echoed back.

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class Servlet1Stub {

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		server.createContext("/servlet1/request", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String answer = "method=" + exchange.getRequestMethod() + " query=" + exchange.getRequestURI().getRawQuery()
					+ " body=" + body;
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		System.out.println("servlet1 stand-in listening on http://127.0.0.1:8080/servlet1/request");
	}
}
