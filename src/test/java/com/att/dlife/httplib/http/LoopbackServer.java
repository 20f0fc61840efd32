package com.att.dlife.httplib.http;

import static org.junit.Assert.assertFalse;

import com.att.dlife.httplib.util.PropertiesManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.rules.ExternalResource;

/**
 * Server of the tests on 127.0.0.1, started and stopped as a JUnit rule. A path "/CODE" is
 * answered with that status and the body "answer CODE"; "/CODE/once" answers CODE to its first
 * request and 200 after that.
 * The requests are counted, and the last one's query, body and headers kept, by path.
 */
public class LoopbackServer extends ExternalResource {

	private HttpServer server;
	private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<String, AtomicInteger>();
	private final Map<String, HttpExchange> lastExchanges = new ConcurrentHashMap<String, HttpExchange>();
	private final Map<String, String> lastBodies = new ConcurrentHashMap<String, String>();

	/** A plain http server on a free port. */
	public LoopbackServer() {
	}

	public LoopbackServer(HttpServer server) {
		this.server = server;
	}

	@Override
	protected void before() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		}
		server.createContext("/", this::answer);
		server.start();
	}

	@Override
	protected void after() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		lastBodies.put(path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		lastExchanges.put(path, exchange);
		int hit = hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
		int code = path.endsWith("/once") && hit > 1 ? 200 : Integer.parseInt(path.split("/")[1]);
		byte[] body = ("answer " + code).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain");
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public String url(String path) {
		String scheme = server instanceof HttpsServer ? "https" : "http";
		return scheme + "://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public String lastQuery(String path) {
		return lastExchanges.get(path).getRequestURI().getRawQuery();
	}

	public String lastBody(String path) {
		return lastBodies.get(path);
	}

	public String lastHeader(String path, String name) {
		return lastExchanges.get(path).getRequestHeaders().getFirst(name);
	}

	public int hits(String path) {
		AtomicInteger count = hits.get(path);
		return count == null ? 0 : count.get();
	}

	/** The .task files now in the tasks folder. */
	public static Set<File> taskFiles() {
		File[] files = PropertiesManager.tasksPath.listFiles((dir, name) -> name.endsWith(".task"));
		return files == null ? new HashSet<File>() : new HashSet<File>(Arrays.asList(files));
	}

	/** The .task files that were not in the tasks folder before. */
	public static Set<File> newTaskFiles(Set<File> before) {
		Set<File> now = taskFiles();
		now.removeAll(before);
		return now;
	}

	/** Waits up to ten seconds for a task file to be deleted. */
	public static void awaitDeleted(File taskFile) throws InterruptedException {
		for (int i = 0; i < 100 && taskFile.exists(); i++) {
			Thread.sleep(100);
		}
		assertFalse(taskFile + " is still there", taskFile.exists());
	}
}
