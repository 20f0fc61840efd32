package com.att.dlife.httplib.http;

/**
 * Response of a request sent by {@link XanbooHttpConnector}: the HTTP response code, the content,
 * whether the code is a valid one and whether a retry was scheduled.<br>
 * After a connection problem the code is null and the content holds the exception message.
 */
public class XanbooHttpResponse {

	private Integer responseCode;
	private String content;
	private boolean successful;
	private boolean schedulingRetry;

	public XanbooHttpResponse() {
	}

	/**
	 * @param responseCode HTTP response code
	 * @param content response body
	 * @param successful true if the response code is a valid one
	 */
	public XanbooHttpResponse(Integer responseCode, String content, boolean successful) {
		this.responseCode = responseCode;
		this.content = content;
		this.successful = successful;
	}

	public Integer getResponseCode() {
		return responseCode;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public boolean isSchedulingRetry() {
		return schedulingRetry;
	}

	public void setSchedulingRetry(boolean schedulingRetry) {
		this.schedulingRetry = schedulingRetry;
	}

}
