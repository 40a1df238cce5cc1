// Stand-in for the Weibo SDK's exception (sign-in service, not served by any registry).
package com.weibo.net;

public class WeiboException extends Exception {
	public WeiboException(String msg) { super(msg); }
	public WeiboException(Exception e) { super(e); }
}
