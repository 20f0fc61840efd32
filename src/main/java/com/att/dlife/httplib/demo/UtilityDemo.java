package com.att.dlife.httplib.demo;

import com.att.dlife.httplib.http.XanbooHttpConnector;
import com.att.dlife.httplib.http.XanbooHttpResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Examples of calling XanbooHttpConnector, with retry settings given per request or taken from the
 * xanboo-httplib properties. Each prints the response code, the content and whether a retry was
 * scheduled.
 */
public class UtilityDemo {
	
	/**
	 * One connector is shared by all demos. Its constructor fills the shared valid-code list with
	 * 200-206 when none are configured.
	 */
	private static XanbooHttpConnector xanbooHttpConnector = new XanbooHttpConnector();

	public static void main(String[] args) {
		
		try {
			
			demoGetOverridedParam();
			demoGetConfigParam();
			demoPostOverridedParam();
			demoPostConfigParam();
			demoSDKReq();
						
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return;		
	}
	
	/**
	 * This is how to send a HTTP get using a xanboohttp library; where the retry and retry settings comes from the request
	 * @throws Exception 
	 */
	private static void demoGetOverridedParam() throws Exception {
		String server = "http://localhost:8080/servlet1/request";
		String queryString = "k1=v1&k2=v2";
		Boolean retryOnConnPb = true;
		Boolean retryOnHttpError = true;
		// These override the configured values for this call only: retry every 5 units, up to 3
		// times. A max of 0 would disable retries for this call even if the configuration allows
		// them.
		Integer customRetryDelay = 5;
		Integer customMaxRetries = 3; 
		
		// A SocketException does not reach this line. It comes back as a response carrying the
		// exception message as content, with isSchedulingRetry() telling whether a retry was
		// queued.
		XanbooHttpResponse resp = xanbooHttpConnector.get(server, queryString, retryOnConnPb, retryOnHttpError, customRetryDelay, customMaxRetries);
		System.out.println("Response http get servlet1: code: " +
				resp.getResponseCode() + " content: " + resp.getContent() + " Scheduling retry: " + resp.isSchedulingRetry()); 
	}
	
	/**
	 * THis is how to send a HTTP get using a xanboohttp Library; where the retry and retry settings comes from the configuration file
	 * @throws Exception 
	 */
	private static void demoGetConfigParam() throws Exception {
		String server = "http://localhost:8080/servlet1/request";
		String queryString = "k1=v1&k2=v2";
		Boolean retryOnConnPb = true;
		Boolean retryOnHttpError = true;
		
		XanbooHttpResponse resp = xanbooHttpConnector.get(server, queryString, retryOnConnPb, retryOnHttpError);
		System.out.println("Response http get servlet1: code: " +
				resp.getResponseCode() + " content: " + resp.getContent() + " Scheduling retry: " + resp.isSchedulingRetry()); 
	}
	
	/**
	 * THis is how to send a HTTP post request using a xanboohttp Library; where the retry and retry settings comes from the request
	 * @throws Exception 
	 */
	private static void demoPostOverridedParam() throws Exception {
		String key = "key";
		String val = "val";
		// This map becomes the form body "key=val".
		Map<String, String> map = new HashMap<String, String>();
		map.put(key, val);
		String server = "http://localhost:8080/servlet1/request";
		Boolean retryOnConnPb = true;
		Boolean retryOnHttpError = true;
		Integer customRetryDelay = 1;
		Integer customMaxRetries = 3; 
		XanbooHttpResponse resp = xanbooHttpConnector.post(server, map, retryOnConnPb, retryOnHttpError, customRetryDelay, customMaxRetries);
		System.out.println("response http post servlet1: code: " + resp.getResponseCode() + " content: " +resp.getContent() 
				+ " Scheduling retry: " + resp.isSchedulingRetry());
	}
	
	/**
	 * THis is how to send a HTTP post request using a xanboohttp Library; where the retry and retry settings comes from the configuration file
	 * @throws Exception 
	 */
	private static void demoPostConfigParam() throws Exception {
		String key = "key";
		String val = "val";
		Map<String, String> map = new HashMap<String, String>();
		map.put(key, val);
		String server = "http://localhost:8080/servlet1/request";
		Boolean retryOnConnPb = true;
		Boolean retryOnHttpError = true;
		XanbooHttpResponse resp = xanbooHttpConnector.post(server, map, retryOnConnPb, retryOnHttpError);
		System.out.println("response http post servlet1: code: " + resp.getResponseCode() + " content: " +resp.getContent() 
				+ " Scheduling retry: " + resp.isSchedulingRetry());
	}
	
	/**
	 * This is how to send a HTTPS post using xanboohttp library, it is same as plain text http except that "https"
	 * @throws Exception 
	 */
	private static void demoSDKReq() throws Exception {
		String uid = "demo_user";
		String pwd = "PASSWORD_PLACEHOLDER";
		String ts = "1";
		String req = "account_query";
		long aid = 1000;
		
		String request = "<xsdk_req pwd=\""+pwd+"\" uid=\""+uid+"\"><" + req + " account_id=\"" + aid + "\" quote_id=\""+ts+"\"/></xsdk_req>";
		String key = "XSDKREQ";
		String val = request;
		Map<String, String> map = new HashMap<String, String>();
		map.put(key, val);
		// HTTPS goes through the same code path, because the scheme in the URL alone decides the
		// connection type.
		String server = "https://sdk-test.example/aai/xsdk";
		Boolean retryOnConnPb = true;
		Boolean retryOnHttpError = true;
		// Null for both custom values means the configured maxRetries applies, the same as calling
		// the four-argument overload.
		XanbooHttpResponse resp = xanbooHttpConnector.post(server, map, retryOnConnPb, retryOnHttpError, null, null);
		System.out.println("response https post AAI: code: " + resp.getResponseCode() + " content: " +resp.getContent());
	}

}
