/*
 * Sends a POST whose URL-encoded parameters go into the URL and whose raw payload forms the body,
 * after applying the given headers. It reuses the parent's connect and read timeouts and its
 * readBuffer, and schedules no retries; any I/O failure propagates to the caller.
 */
package com.att.dlife.httplib.http;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class XanbooHttpRESTConnector extends XanbooHttpConnector {
	
	public XanbooHttpResponse postRequest (String server, XanbooHttpHeader<String, String> headerMap , Map<String, String> params, String payload, Boolean createResponse) 
			throws Exception {
		
		StringBuilder sb = new StringBuilder();
		String body = new String();
		
		if( params != null && params.size() > 0){
			for(Map.Entry<String, String> entry : params.entrySet()){
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
				sb.append("=");
				sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				sb.append("&");
			}
		// Drops the trailing "&", so {a=1, b=2} yields "a=1&b=2" (entry order follows the map's
		// iteration).
		body = sb.substring(0, sb.length()-1);
		}
		URL url =null;
		// Parameters go into the query string, the payload into the request body
		if (body != null &&  !(body.equalsIgnoreCase(""))){
			if (server.endsWith("?")){
				url = new URL(server + body);
			}
			else {
				url = new URL(server + (server.indexOf('?') == -1 ? "?" : "&") + body);
			}
		} else {
			url = new URL(server);
		}
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		
		if (headerMap != null && !headerMap.isEmpty()) {
		    for (String key : headerMap.keySet()) {
		        String headerValue = headerMap.get(key);
		        conn.setRequestProperty(key, headerValue);
		    }
		}
		
		OutputStream os = conn.getOutputStream();
		BufferedOutputStream bos = new BufferedOutputStream(os,16 * 1024);
		
		// The payload must be non-null; it is encoded with the platform default charset.
		byte[] bytes = payload.getBytes();
		bos.write(bytes, 0, bytes.length);
		bos.flush();
		
		Integer responseCode = conn.getResponseCode();
		
		StringBuffer response = null; 
		
		
		// Only 200 and 201 count as success here, not the parent's configurable valid-code list;
		// any other code builds an unsuccessful response from the error stream.
		if (responseCode.equals(201) || responseCode.equals(200) ){
		    response = readBuffer(conn.getInputStream());
			
			return new XanbooHttpResponse(responseCode, response.toString(), true);
			
		}else{
		    InputStream errstream = conn.getErrorStream();
		    response = readBuffer(errstream);
		return new XanbooHttpResponse(responseCode, response.toString(), false);
		}
	}

}
