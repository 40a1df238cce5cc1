// Stand-in for the Weibo SDK (a sign-in and social service that no registry serves). It talks to
// no network: the token exchange and the posting are done here, answering as the service would.
package com.weibo.net;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class Weibo {
	public static final String SERVER = "http://localhost:8725/weibo/";
	public static final String URL_AUTHENTICATION = SERVER + "oauth/authorize";
	public static final String APP_KEY = "localappkey";
	public static final String APP_SECRET = "localappsecret";

	private static Weibo mInstance = null;
	private String mReturnURI = null;
	private String mReturnRLT = "";
	private boolean mLoginStatus = false;
	private String mConsumerKey, mConsumerSecret;
	private String mVerifier;
	private AccessToken mAccessToken = null;
	private final Set<String> mSpentVerifiers = new HashSet<String>();

	public static synchronized Weibo getInstance() {
		if (mInstance == null) mInstance = new Weibo();
		return mInstance;
	}

	public void setupConsumerConfig(String key, String secret) { mConsumerKey = key; mConsumerSecret = secret; }
	public void setReturnURI(String uri) { mReturnURI = uri; }
	public String getReturnURI() { return mReturnURI; }
	public void setReturnRLT(String rlt) { mReturnRLT = rlt; }
	public String getReturnRLT() { return mReturnRLT; }
	public void setLoginStatus(boolean status) { mLoginStatus = status; }
	public void addOauthverifier(String verifier) { mVerifier = verifier; }
	public void setAccessToken(AccessToken token) { mAccessToken = token; }
	public AccessToken getAccessToken() { return mAccessToken; }

	private static String digest(String s) { return Integer.toHexString(s.hashCode()); }

	/**
	 * Computes the request token locally from a hash of key, secret and callback, with context
	 * unused; the SDK gets request tokens from the service.
	 */
	public RequestToken getRequestToken(Context context, String key, String secret, String callback) throws WeiboException {
		if (TextUtils.isEmpty(key)) throw new WeiboException("no app key");
		return new RequestToken(digest(key + secret + callback));
	}

	/**
	 * Exchanges the stored verifier for an access token; the exchange's reply text becomes the RLT.
	 * As OAuth 1.0 asks, a verifier is good for one exchange only.
	 */
	public void generateAccessToken(Context context, RequestToken requestToken) throws WeiboException {
		if (TextUtils.isEmpty(mVerifier)) throw new WeiboException("no verifier");
		if (!mSpentVerifiers.add(mVerifier)) throw new WeiboException("verifier already used");
		String token = digest(mVerifier + mConsumerKey), secret = digest(mVerifier + mConsumerSecret);
		mReturnRLT = "oauth_token=" + token + "&oauth_token_secret=" + secret;
		mAccessToken = new AccessToken(token, secret);
	}

	/**
	 * context, url and httpMethod are unused here: nothing is sent, and the reply holds only
	 * created_at and text.
	 */
	public String request(Context context, String url, WeiboParameters params, String httpMethod, AccessToken token) throws WeiboException {
		if (token == null || TextUtils.isEmpty(token.getToken())) throw new WeiboException("not logged in");
		String pic = params.getValue("pic");
		if (pic != null && !new File(pic).isFile()) throw new WeiboException("file not found: " + pic);
		try {
			return new JSONObject().put("created_at", new Date().toString()).put("text", params.getValue("status")).toString();
		} catch (JSONException e) {
			throw new WeiboException(e);
		}
	}

	public String share2weibo(Context context, String token, String secret, String content, String picPath) throws WeiboException {
		WeiboParameters params = new WeiboParameters();
		params.add("pic", picPath);
		params.add("status", content);
		return request(context, SERVER + "statuses/upload.json", params, "POST", new AccessToken(token, secret));
	}
}
