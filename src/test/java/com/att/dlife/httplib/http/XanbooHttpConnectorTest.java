/*
 * Drives the connector and its REST counterpart against a loopback server whose path sets the
 * status code. Each test checks the returned response, what the server received and which retry
 * task files appeared in the tasks folder. Retry scheduling is judged by diffing the folder before
 * and after a call. The code lists are static, so the test that changes them restores them, and
 * the HTTPS test replaces the JVM-wide default socket factory.
 */
package com.att.dlife.httplib.http;

import static com.att.dlife.httplib.http.LoopbackServer.newTaskFiles;
import static com.att.dlife.httplib.http.LoopbackServer.taskFiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.att.dlife.httplib.task.MethodCallTask;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.ClassRule;
import org.junit.Test;

public class XanbooHttpConnectorTest {

	@ClassRule
	public static final LoopbackServer server = new LoopbackServer();
	private final XanbooHttpConnector connector = new XanbooHttpConnector();

	@Test
	public void getJudgesTheAnswerAndSchedulesRetriesWithCustomSettings() throws Exception {
		// The trailing 1 and 2 match the delay and retry limit that the property-driven test reads
		// back from a saved task. A 200 is valid, so no task is written.
		XanbooHttpResponse ok = connector.get(server.url("/200"), "k1=v1&k2=v2", true, true, 1, 2);
		assertEquals(Integer.valueOf(200), ok.getResponseCode());
		assertEquals("answer 200", ok.getContent());
		assertEquals("k1=v1&k2=v2", server.lastQuery("/200"));
		assertTrue(ok.isSuccessful());
		assertFalse(ok.isSchedulingRetry());
		// The server keys on the path /200, without the query. The URL's own query comes first and
		// the extra one is joined after it with '&'.
		connector.get(server.url("/200?k0=v0"), "k1=v1", true, true, 1, 2);
		assertEquals("k0=v0&k1=v1", server.lastQuery("/200"));

		// Snapshot of the folder, so only files written by this call are counted.
		Set<File> before = taskFiles();
		XanbooHttpResponse failed = connector.get(server.url("/503"), null, true, true, 1, 2);
		assertEquals(Integer.valueOf(503), failed.getResponseCode());
		assertEquals("answer 503", failed.getContent());
		assertFalse(failed.isSuccessful());
		// 503 is on the default error list, so exactly one retry task lands on disk.
		assertTrue(failed.isSchedulingRetry());
		assertEquals(1, newTaskFiles(before).size());

		before = taskFiles();
		// A retry limit of 0 suppresses scheduling even for an error code.
		assertFalse(connector.get(server.url("/503"), null, true, true, 1, 0).isSchedulingRetry());
		assertTrue(newTaskFiles(before).isEmpty());
	}

	@Test
	public void getTakesRetrySettingsFromTheProperties() throws Exception {
		Set<File> before = taskFiles();
		// The four-argument get takes delay and limit from the settings; loading the saved task
		// shows the test settings give 1 and 2.
		assertTrue(connector.get(server.url("/500"), null, true, true).isSchedulingRetry());
		Set<File> created = newTaskFiles(before);
		assertEquals(1, created.size());
		MethodCallTask task = MethodCallTask.load(created.iterator().next());
		assertEquals(1, task.getDelay());
		assertEquals(2, task.getMaxRetries());
	}

	@Test
	public void postSendsMapsAndParsedQueryStringsAsForms() throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		form.put("key", "a b");
		XanbooHttpResponse resp = connector.post(server.url("/200"), form, true, true);
		assertTrue(resp.isSuccessful());
		// The map is form-encoded, so the space becomes '+'.
		assertEquals("key=a+b", server.lastBody("/200"));

		// The query string is parsed into pairs: 'x' has no '=' and is dropped, while 'k2=' keeps
		// an empty value. The order is not fixed, so the pairs are compared as a set.
		connector.post(server.url("/200"), "k1=v1&x&k2=", true, true, 1, 2);
		assertEquals(new HashSet<String>(Arrays.asList("k1=v1", "k2=")),
				new HashSet<String>(Arrays.asList(server.lastBody("/200").split("&"))));
	}

	@Test
	public void httpsUrlsGoOverTls() throws Exception {
		File keyStoreFile = new File("target/test-https.p12");
		// Removing an earlier keystore keeps keytool from failing on an alias that already exists.
		keyStoreFile.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", keyStoreFile.getPath(), "-storepass", "secret", "-alias", "test", "-keyalg", "RSA",
				"-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStoreFile)) {
			keyStore.load(in, "secret".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "secret".toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same store is the trust store, so the client accepts the server's own certificate.
		trust.init(keyStore);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		// Every HttpsURLConnection opened later in this JVM uses this context.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		// Not a rule, so it is started by hand, and the finally block stops it even when an
		// assertion fails.
		LoopbackServer secure = new LoopbackServer(https);
		secure.before();
		try {
			Map<String, String> form = new HashMap<String, String>();
			form.put("XSDKREQ", "<xsdk_req/>");
			// Null retry settings are accepted; the brackets and slash arrive percent-encoded.
			XanbooHttpResponse resp = connector.post(secure.url("/200"), form, true, true, null, null);
			assertEquals(Integer.valueOf(200), resp.getResponseCode());
			assertEquals("XSDKREQ=%3Cxsdk_req%2F%3E", secure.lastBody("/200"));
		} finally {
			secure.after();
		}
	}

	@Test
	public void restPostRequestSendsHeadersParametersAndPayload() throws Exception {
		XanbooHttpRESTConnector rest = new XanbooHttpRESTConnector();
		XanbooHttpHeader<String, String> headers = new XanbooHttpHeader<String, String>();
		headers.put("X-Test", "yes");
		Map<String, String> params = new HashMap<String, String>();
		params.put("p", "a b");

		// Headers go out as request headers, the parameter map goes into the query string and the
		// payload is the raw body.
		XanbooHttpResponse created = rest.postRequest(server.url("/201"), headers, params, "<payload/>", true);
		assertEquals(Integer.valueOf(201), created.getResponseCode());
		assertTrue(created.isSuccessful());
		assertEquals("yes", server.lastHeader("/201", "X-Test"));
		assertEquals("p=a+b", server.lastQuery("/201"));
		assertEquals("<payload/>", server.lastBody("/201"));
		rest.postRequest(server.url("/201?q=1"), headers, params, "<payload/>", true);
		// Parameters are appended after a query the URL already has.
		assertEquals("q=1&p=a+b", server.lastQuery("/201"));

		// Null headers and parameters are allowed; a 400 still returns its body as content.
		XanbooHttpResponse bad = rest.postRequest(server.url("/400"), null, null, "x", true);
		assertEquals(Integer.valueOf(400), bad.getResponseCode());
		assertEquals("answer 400", bad.getContent());
		assertFalse(bad.isSuccessful());
	}

	@Test
	public void codeListsDecideSuccessAndRetries() throws Exception {
		// The lists are kept so the finally block can restore them for the other tests that share
		// these static settings.
		assertEquals(Arrays.asList(500, 503), XanbooHttpConnector.getHttpErrorCodes());
		List<Integer> errorCodes = XanbooHttpConnector.getHttpErrorCodes();
		List<Integer> validCodes = XanbooHttpConnector.getHttpValidCodes();
		try {
			XanbooHttpConnector.setHttpErrorCodes(new ArrayList<Integer>(Arrays.asList(500)));
			// With 503 off the error list, a 503 no longer schedules a retry.
			assertFalse(connector.get(server.url("/503"), null, true, true, 1, 1).isSchedulingRetry());

			// With no error codes, every code outside the valid list is an error
			XanbooHttpConnector.setHttpErrorCodes(new ArrayList<Integer>());
			XanbooHttpConnector.setHttpValidCodes(new ArrayList<Integer>(Arrays.asList(200)));
			// Only 200 is valid now, so 202 fails and schedules a retry.
			XanbooHttpResponse accepted = connector.get(server.url("/202"), null, true, true, 1, 1);
			assertFalse(accepted.isSuccessful());
			assertTrue(accepted.isSchedulingRetry());
		} finally {
			XanbooHttpConnector.setHttpErrorCodes(errorCodes);
			XanbooHttpConnector.setHttpValidCodes(validCodes);
		}
	}

	@Test
	public void connectionProblemsAreAnsweredAndRetriedOnlyWhenAsked() throws Exception {
		int port;
		// Binding and at once closing a socket yields a port with nothing listening, so the
		// connect is refused.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = closed.getLocalPort();
		}
		String url = "http://127.0.0.1:" + port + "/200";
		XanbooHttpResponse refused = connector.get(url, null, true, true, 1, 1);
		// With no answer there is no code, and the content is the exception's message.
		assertNull(refused.getResponseCode());
		assertEquals("Connection refused", refused.getContent());
		assertTrue(refused.isSchedulingRetry());

		// With the third argument false, a refused connection schedules nothing.
		assertFalse(connector.get(url, null, false, true, 1, 1).isSchedulingRetry());

		// This socket never accepts or answers, so the connect completes through the backlog and
		// the read then runs into the connector's timeout.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			XanbooHttpResponse timedOut = connector.get("http://127.0.0.1:" + silent.getLocalPort() + "/200", null, true, true, 1, 1);
			assertEquals("Read timed out", timedOut.getContent());
			assertTrue(timedOut.isSchedulingRetry());
		}
	}
}
