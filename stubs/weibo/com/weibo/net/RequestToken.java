// Stand-in for the Weibo SDK's request token (sign-in service, not served by any registry).
package com.weibo.net;

public class RequestToken {
	private String mToken;

	public RequestToken(String token) { mToken = token; }
	public String getToken() { return mToken; }
}
