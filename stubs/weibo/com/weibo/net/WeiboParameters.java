// Stand-in for the Weibo SDK's request parameters (sign-in service, not served by any registry).
package com.weibo.net;

import java.util.LinkedHashMap;

public class WeiboParameters {
	private LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();

	public void add(String key, String value) { mParams.put(key, value); }
	public String getValue(String key) { return mParams.get(key); }
}
