package com.att.dlife.httplib.http;

import com.att.dlife.httplib.task.MethodCallTask;
import com.att.dlife.httplib.task.TaskExecutor;
import com.att.dlife.httplib.util.PropertiesManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Http and https client.<br>
 * Support the following HTTP methods: get and post.
 *  <br>
 * Server addresses can be either http or https.<br>
 * Request parameters can be sent as GET parameters or html form parameters.<br>
 * Default behavior to handle unsuccessful requests: <br>
 * <ul>
 * <li> Lists with HTTP ERROR codes and VALID codes are read from the xanboo-httplib properties
 *      and can be replaced at runtime. If no valid codes are configured, 200-206 are used.
 * <li> Connection and read time outs (milliseconds) and maxRetries are read from the xanboo-httplib properties.
 * <li> Retries are scheduled on the TaskExecutor; retry delay and max retries can be overridden per request.
 * <li> If the effective max retries is 0 no retry is scheduled.
 * </ul>
 */
public class XanbooHttpConnector {
	/**
	 * All settings are read once, when the class loads. Only the two code lists can be replaced
	 * later, through the setters.
	 */
	private static List<Integer> httpErrorCodes = PropertiesManager.getIntegerArray("xanboo-httplib.httpErrorCodes",
			new ArrayList<Integer>());
	private static List<Integer> httpValidCodes = PropertiesManager.getIntegerArray("xanboo-httplib.httpValidCodes",
			new ArrayList<Integer>());
	
	private static int maxRetries = PropertiesManager.getConfig().getInt("xanboo-httplib.maxRetries", 5);
	static int connectTimeout = PropertiesManager.getConfig().getInt("xanboo-httplib.connectTimeout", 5000);
	static int readTimeout = PropertiesManager.getConfig().getInt("xanboo-httplib.readTimeout", 5000);
	
	private static TaskExecutor executor = TaskExecutor.getInstance();
	private static Logger log = Logger.getLogger(XanbooHttpConnector.class);
	
	public XanbooHttpConnector() {
		// The lists are static and shared, so only the first construction with an empty list fills
		// it, and the fill changes whatever list is currently installed.
		if (httpValidCodes.isEmpty()) {
			httpValidCodes.add(200);
			httpValidCodes.add(201);
			httpValidCodes.add(202);
			httpValidCodes.add(203);
			httpValidCodes.add(204);
			httpValidCodes.add(205);
			httpValidCodes.add(206);
		}
	}
	/**
	 * Sends HTTP GET request to the specified server.<br>
	 * Retries are being scheduled with default settings.<br><br>
	 * 
	 * Uses Xanboo Task Executor for retries
	 * 
	 * @param server
	 * @param queryString
	 * @return HTTP response code and content
	 * @throws Exception 
	 */
	public XanbooHttpResponse get (String server, String queryString, Boolean retryOnConnPb, Boolean retryOnHttpError) throws Exception {
		return get (server, queryString, retryOnConnPb, retryOnHttpError, null, null);
	}
	
	/**
	 * See {@link #get(String, String, Boolean, Boolean)}
	 * 
	 * @param server
	 * @param queryString
	 * @param customRetryDelay
	 * @param customMaxRetries
	 * @return
	 * @throws Exception 
	 */
	public XanbooHttpResponse get (String server, String queryString, Boolean retryOnConnPb, Boolean retryOnHttpError, 
			Integer customRetryDelay, Integer customMaxRetries) throws Exception {

		// Send request.
		try {
			XanbooHttpResponse response = getRequest(server, queryString, true);
			Integer responseCode = response.getResponseCode();
			
			response.setSchedulingRetry(false);
			if (retryOnHttpError) {
				// Retry if the response code is in the configurable error list.
				// If no error list is defined then every code outside the valid list is considered an error.
				if ((httpErrorCodes.contains(responseCode) || (httpErrorCodes.isEmpty() && !httpValidCodes.contains(responseCode))) &&
						((customMaxRetries != null && customMaxRetries > 0) || (customMaxRetries == null && maxRetries > 0))) {
					response.setSchedulingRetry(true);
					scheduleRetry(server, queryString, customRetryDelay, customMaxRetries);
				}
			}
			
			return response;
		} catch (SocketException | SocketTimeoutException e) {
			//If retryOnConnPb is true, then retry when ever there is a connection problem
			XanbooHttpResponse socketExp = new XanbooHttpResponse();
			socketExp.setContent(e.getMessage());
			socketExp.setSchedulingRetry(false);
			
			if (retryOnConnPb && ((customMaxRetries != null && customMaxRetries > 0) || (customMaxRetries == null && maxRetries > 0))) {
				socketExp.setSchedulingRetry(true);
				scheduleRetry(server, queryString, customRetryDelay, customMaxRetries);
			}
			
			return socketExp;
		}
	}
	
	public XanbooHttpResponse getRequest (String server, String queryString, Boolean createResponse) throws Exception {

		log.info("Sending request to server: " + server);
			
		HttpURLConnection conn = null; 
		try {
			if (queryString != null && queryString.length() > 0) {
				if (server.indexOf('?') == -1) {
					server = server + "?" + queryString;
				} else {
					server = server + (server.endsWith("?") ? "" : "&") + queryString;
				}
			}
			
			URL url = new URL(server);
			conn = (HttpURLConnection ) url.openConnection();
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			
			// getInputStream throws an IOException for error statuses such as 404 or 500. The
			// status is then read in the catch block from the error stream, so getResponseCode
			// must stay after this call.
			StringBuffer sb = readBuffer(conn.getInputStream());
	
			Integer responseCode = conn.getResponseCode();
			
			XanbooHttpResponse responseResult = new XanbooHttpResponse(responseCode, sb.toString(), true);
			// Log a warning if the response code is not in the list of valid codes.
			if (!httpValidCodes.contains(responseCode)) {
				log.warn("Server returned HTTP response code: " + responseCode);
				// Response code is not a valid one, so mark the response as unsuccessful
				responseResult = new XanbooHttpResponse(responseCode, sb.toString(), false);
			}

			return responseResult;
		} catch (IOException e) {
			//If the server answered with content, build an unsuccessful response from the error stream,
			//otherwise rethrow.
			log.warn("Could not execute request to server " + server);
			log.debug(e);
			// A content type shows the server answered, so an error response is built. With no
			// answer, or with createResponse false, the exception propagates. A SocketException or
			// SocketTimeoutException rethrown here is caught by get/post, while other IOExceptions
			// reach the caller.
			if (conn != null && createResponse && conn.getContentType() != null) {
				Integer responseCode = conn.getResponseCode();
				
				StringBuffer sb = readBuffer(conn.getErrorStream());
				return new XanbooHttpResponse(responseCode, sb.toString(), false);
			} else {
				throw e;
			}
		}	
	}

	/**
	 * Sends HTTP POST request to the specified server.<br>
	 * Retries are being scheduled with default settings.<br><br>
	 * 
	 * Uses Xanboo Task Executor for retries
	 * 
	 * @param server
	 * @param queryString Parameters encoded as NAME=VALUE pairs, separated by &.
	 * @return HTTP response code and content
	 * @throws Exception 
	 */
	public XanbooHttpResponse post (String server, String queryString, Boolean retryOnConnPb, Boolean retryOnHttpError) 
			throws Exception {
		return post (server, queryString, retryOnConnPb, retryOnHttpError, null, null);
	}
	
	/**
	 * See {@link #post(String, String, Boolean, Boolean)}
	 * 
	 * @param server
	 * @param queryString Parameters encoded as NAME=VALUE pairs, separated by &.
	 * @param customRetryDelay
	 * @param customMaxRetries
	 * @return
	 * @throws Exception 
	 */
	public XanbooHttpResponse post (String server, String queryString, Boolean retryOnConnPb, Boolean retryOnHttpError, 
					Integer customRetryDelay, Integer customMaxRetries) throws Exception {
		
		Map<String, String> params = new HashMap<String, String>();
		
		StringTokenizer st = new StringTokenizer(queryString, "&");
		String param;
		int ix;
		
		while (st.hasMoreTokens()) {
			param = st.nextToken();
			// Tokens of two characters or fewer, tokens with no '=' and tokens starting with '='
			// are dropped. "k=" maps k to "". A repeated key keeps its last value. Values are not
			// decoded here, and postRequest encodes them. For example, "k1=v1&x&k2=" gives {k1=v1,
			// k2=""}.
			if (param.length() > 2) {
				ix = param.indexOf("=");
				if (ix > 0) {
					if (ix < param.length() - 1) {
						params.put(param.substring(0, ix), param.substring(ix + 1));
					} else {
						params.put(param.substring(0, ix), "");
					}
				}
			}
		}
		
		return post(server, params, retryOnConnPb, retryOnHttpError, customRetryDelay, customMaxRetries);
	}
	
	/**
	 * See {@link #post(String, String, Boolean, Boolean)}
	 * 
	 * @param server
	 * @param params
	 * @return
	 * @throws Exception 
	 */
	public XanbooHttpResponse post (String server, Map<String, String> params, Boolean retryOnConnPb, Boolean retryOnHttpError) throws Exception {

		return post(server, params, retryOnConnPb, retryOnHttpError, null, null);
	}
	
	/**
	 * 
	 * @param server
	 * @param params
	 * @param customRetryDelay
	 * @param customMaxRetries
	 * @return
	 * @throws Exception 
	 */
	public XanbooHttpResponse post (String server, Map<String, String> params, Boolean retryOnConnPb, Boolean retryOnHttpError, 
			Integer customRetryDelay, Integer customMaxRetries) throws Exception {
		try {
			XanbooHttpResponse response = postRequest(server, params, true);
			Integer responseCode = response.getResponseCode();
			response.setSchedulingRetry(false);
			if (retryOnHttpError) {
				// Retry if the response code is in the configurable error list.
				// If no error list is defined then every code outside the valid list is considered an error.
				if ((httpErrorCodes.contains(responseCode) || (httpErrorCodes.isEmpty() && !httpValidCodes.contains(responseCode))) &&
						((customMaxRetries != null && customMaxRetries > 0) || (customMaxRetries == null && maxRetries > 0))) {
					response.setSchedulingRetry(true);
					scheduleRetry(server, params, customRetryDelay, customMaxRetries);
				}
			}
			
			return response;
		} catch (SocketException | SocketTimeoutException e) {
			//If retryOnConnPb is true, then retry when ever there is a connection problem
			XanbooHttpResponse socketExp = new XanbooHttpResponse();
			socketExp.setContent(e.getMessage());
			socketExp.setSchedulingRetry(false);
			
			if (retryOnConnPb && ((customMaxRetries != null && customMaxRetries > 0) || (customMaxRetries == null && maxRetries > 0))) {
				socketExp.setSchedulingRetry(true);
				scheduleRetry(server, params, customRetryDelay, customMaxRetries);
			}
			
			return socketExp;
		}
	}
	
	/**
	 * 
	 * @param server
	 * @param params
	 * @param createResponse
	 * @return
	 * @throws Exception 
	 */
	public XanbooHttpResponse postRequest (String server, Map<String, String> params, Boolean createResponse) throws Exception {

		log.info("Sending request to server: " + server);
		
		HttpURLConnection conn = null;
		try {
			URL url = new URL(server);
			conn = (HttpURLConnection) url.openConnection();
			
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches (false);

			StringBuffer sb = new StringBuffer(); 
			
			String body = new String();
			
			if(params != null && params.size() > 0){		
				// build the string in key=value pairs
				for(Map.Entry<String, String> entry : params.entrySet()){
					sb.append(URLEncoder.encode(entry.getKey(), "UTF-8") + "=" + 
							URLEncoder.encode(entry.getValue(), "UTF-8") + "&");
				}
					// This drops the trailing '&', so {a=1, b=2} becomes "a=1&b=2" in HashMap
					// order. With no params an empty body is still posted.
					body = sb.substring(0, sb.length()-1);
			}
			
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(body);
			wr.flush();
			wr.close();
			
			sb = readBuffer(conn.getInputStream());
			
			Integer responseCode = conn.getResponseCode();
			
			XanbooHttpResponse responseResult = new XanbooHttpResponse(responseCode, sb.toString(), true);
			// Log a warning if the response code is not in the list of valid codes.
			if (!httpValidCodes.contains(responseCode)) {
				log.warn("Server returned HTTP response code: " + responseCode);
				responseResult = new XanbooHttpResponse(responseCode, sb.toString(), false);
			}
		
		
			return responseResult;
		} catch (IOException e) {
			//If the server answered with content, build an unsuccessful response from the error stream,
			//otherwise rethrow.
			log.warn("Could not execute request to server " + server);
			log.debug(e);
			if (conn != null && createResponse && conn.getContentType() != null) {
				Integer responseCode = conn.getResponseCode();
				
				StringBuffer sb = readBuffer(conn.getErrorStream());
				return new XanbooHttpResponse(responseCode, sb.toString(), false);
			} else {
				throw e;
			}
		}
	}
	
	
	/**
	 * Reads buffered input as String.
	 * 
	 * @param is
	 * @return
	 * @throws IOException
	 */
	protected StringBuffer readBuffer(InputStream is) throws IOException {
		
		// This uses the platform default charset and drops line terminators, so "a\nb" is returned
		// as "ab".
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		StringBuffer sb = new StringBuffer();
		String line;
		try {
			while ((line = rd.readLine()) != null) {
				sb.append(line);
			}
		} finally {
			rd.close();
		}
		return sb;
	}
	
	/**
	 * createResponse=false makes each retried call rethrow an IOException instead of returning an
	 * error response. The name and parameter types describe postRequest(String, Map, Boolean) and
	 * must stay in step with that signature. getClass() names the runtime class, so a subclass
	 * instance schedules against the subclass.
	 */
	private void scheduleRetry(String server, Map<String, String> params, Integer customRetryDelay, Integer customMaxRetries) {
		log.info("Scheduling retry.");
		Class<?>[] pTypes = {String.class, Map.class, Boolean.class}; 
		Object[] pValues = {server, params, false};
		
		executor.addTask(new MethodCallTask(this.getClass().getName(), "postRequest", pTypes, pValues,
				customRetryDelay, customMaxRetries), true);
	}

	/**
	 * The name and types describe getRequest(String, String, Boolean) and must stay in step with
	 * it. false makes retried calls rethrow on IOException.
	 */
	private void scheduleRetry(String server, String queryString, Integer customRetryDelay, Integer customMaxRetries) {
		log.info("Scheduling retry.");
		Class<?>[] pTypes = {String.class, String.class, Boolean.class}; 
		Object[] pValues = {server, queryString, false};
		
		executor.addTask(new MethodCallTask(this.getClass().getName(), "getRequest", pTypes, pValues,
				customRetryDelay, customMaxRetries), true);
	}
	
	public static List<Integer> getHttpErrorCodes() {
		return httpErrorCodes;
	}
	/**
	 * A null argument is ignored and keeps the current list. An empty list means every code
	 * outside the valid list counts as an error.
	 */
	public static void setHttpErrorCodes(List<Integer> httpErrorCodes) {
		if (httpErrorCodes!=null) {
		XanbooHttpConnector.httpErrorCodes = httpErrorCodes;
		}
	}
	public static List<Integer> getHttpValidCodes() {
		return httpValidCodes;
	}
	public static void setHttpValidCodes(List<Integer> httpValidCodes) {
		XanbooHttpConnector.httpValidCodes = httpValidCodes;
	}


}
