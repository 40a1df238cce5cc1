/*
 * Shows the Weibo authorization page in a WebView and, when the page is redirected to the callback
 * URL, hands that URL to WeiBoNActivity and closes. onCreate takes the page address from the
 * weiboLoginLink extra. WebViewC watches page starts for the callback and stores it with
 * setReturnURI on the Weibo object, so that WeiBoNActivity's onStart can finish the token
 * exchange.
 */
package com.ralnozo.android.DDML;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weibo.net.Weibo;

public class WeiBoWebView extends Activity {

	private WebView mWebView;
	private String strLogin;
	private final String LOGTAG = "WeiBoWebView";
	private String callback = "imarker://TimeLineActivity";

	Weibo mWeibo = Weibo.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibomain);
		
		Bundle bundleLogin = getIntent().getExtras();
		strLogin = bundleLogin.getString("weiboLoginLink");
		initWebView(strLogin);
	}
	
	
	
	private void initWebView(String loginLink) {
		mWebView = (WebView) findViewById(R.id.wvLogin);
		// The cache is cleared and JavaScript enabled so the login page loads fresh and its
		// scripts run.
		mWebView.clearCache(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.setWebViewClient(new WebViewC());
		mWebView.loadUrl(loginLink);
	}

	
	class WebViewC extends WebViewClient {

		/**
		 * Counts handled callbacks so that only the first redirect is acted on.
		 */
		private int index = 0;

		/**
		 * Keeps every link inside this WebView, so the callback redirect reaches onPageStarted.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			super.onPageStarted(view, url, favicon);

			// react only to the first redirect to the callback URL
			if (url.contains(callback) && index == 0) {

				index++;
				Log.i(LOGTAG, url);
				mWeibo.setLoginStatus(true);
				mWeibo.setReturnURI(url);

				Intent intent = new Intent(WeiBoWebView.this, WeiBoNActivity.class);
				intent.putExtra("weiboLoginBack", url);
				// The callback URL is also sent back as weiboLoginBack.
				setResult(RESULT_OK, intent);
				finish();

			}
		}

		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

		}
	}
}
