// Stand-in for the Weibo SDK's access token (sign-in service, not served by any registry): token and secret.
package com.weibo.net;

public class AccessToken {
	private String mToken, mSecret;

	public AccessToken(String token, String secret) { mToken = token; mSecret = secret; }
	public String getToken() { return mToken; }
	public String getSecret() { return mSecret; }
}
