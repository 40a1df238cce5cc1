/*
 * Tests CCHWebView and CCHWebViewP under Robolectric. It checks how their WebViewClient sends
 * links out as intents, and how a page fetched through the response listener is either shown as
 * data or hidden when the error listener refuses it. It also checks that the progress plane hides
 * only after a delay. setUp calls AppHost.prepare first, so the content server and the platform
 * flags are ready before any view is built.
 */
package com.ralnozo.android.DDML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
public class CCHWebViewTest {
	Activity act;

	@Before
	public void setUp() throws Exception {
		AppHost.prepare();
		act = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Asks the client for the link and returns the intent it started, or null. */
	Intent follow(WebViewClient client, WebView wv, String url, boolean consumed) {
		// The return value is checked before the intent is read, so a wrong "consumed" result
		// fails here rather than showing up later as a missing intent.
		assertEquals(consumed, client.shouldOverrideUrlLoading(wv, url));
		return shadowOf(act).getNextStartedActivity();
	}

	@Test
	public void linkRules() {
		CCHWebView view = (CCHWebView)View.inflate(act, R.layout.cchwebview, null);
		view.Setup(true);
		WebView wv = view.findViewById(R.id.CCHWebWV);
		WebViewClient client = shadowOf(wv).getWebViewClient();
		Intent video = follow(client, wv, "http://localhost:8725/video/25.MP4", true);
		assertEquals("video/*", video.getType());
		assertEquals("video/*", follow(client, wv, "http://localhost:8725/a.m4v", true).getType());
		assertEquals(Intent.ACTION_VIEW, follow(client, wv, "mailto:info@example.org", true).getAction());
		// An outside https link is expected to be handed on as the intent data, unchanged.
		assertEquals("https://example.org/", follow(client, wv, "https://example.org/", true).getDataString());
		assertEquals(Intent.ACTION_DIAL, follow(client, wv, "tel:12345", true).getAction());
		// A market: link is consumed but starts nothing, so there is no next started activity.
		assertNull(follow(client, wv, "market://details?id=x", true));
	}

	@Test
	public void requestListenerShowsFetchedContentOrDisabled() throws Exception {
		DDMLApp app = (DDMLApp)act.getApplication();
		CCHWebView view = (CCHWebView)View.inflate(act, R.layout.cchwebview, null);
		view.Setup(true);
		WebView wv = view.findViewById(R.id.CCHWebWV);
		// The fetch runs through DDMLApp.HttpGet. The error listener gets the error code and, by
		// returning true, lets the page show; here only error 0 passes.
		view.setResponseListener(url -> app.HttpGet(url));
		view.setErrorListener(error -> error == 0);
		view.loadUrl("http://localhost:8725/main/7.html", null);
		AppHost.waitFor(() -> shadowOf(wv).getLastLoadDataWithBaseURL() != null);
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(wv).getLastLoadDataWithBaseURL();
		// The page is loaded as data with the URL's directory as its base, so relative links
		// inside it resolve against /main/.
		assertEquals("http://localhost:8725/main/", page.baseUrl);
		assertEquals("<html><body><h1>The Peak</h1></body></html>", page.data);

		view.setErrorListener(error -> false);
		view.loadUrl("http://localhost:8725/main/7.html", null);
		// With the listener refusing every code, even a successful fetch is expected to hide both
		// the WebView and its progress background.
		AppHost.waitFor(() -> wv.getVisibility() == View.INVISIBLE);
		assertEquals(View.INVISIBLE, view.findViewById(R.id.CCHWebProgBg).getVisibility());

		// A fetch that a newer load replaced, ending last as a network read that ignores the
		// interrupt does, shows nothing.
		Semaphore asked = new Semaphore(0), slowAnswer = new Semaphore(0);
		view.setResponseListener(url -> {
			asked.release();
			// Only the /main/ fetch waits to be released, so the later /video/ load finishes first
			// and the older answer arrives last.
			if (url.contains("main")) slowAnswer.acquireUninterruptibly();
			return app.HttpGet(url);
		});
		view.setErrorListener(error -> error == 0);
		view.loadUrl("http://localhost:8725/main/7.html", null);
		// Waiting until the first fetch has been asked for makes sure the second load replaces a
		// fetch that is already in flight.
		asked.acquire();
		view.loadUrl("http://localhost:8725/video/25.html", null);
		AppHost.waitFor(() -> shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("Light show video"));
		slowAnswer.release();
		// The sleep lets the released fetch finish on its own thread, and idle then runs anything
		// it posted. The page must still be the video one and stay visible.
		Thread.sleep(300);
		AppHost.idle();
		assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("Light show video"));
		assertEquals(View.VISIBLE, wv.getVisibility());
	}

	@Test
	public void popupPageProgressStaysHalfASecond() {
		CCHWebViewP wv = new CCHWebViewP(act);
		View plane = wv.getChildAt(0);
		WebViewClient client = shadowOf(wv).getWebViewClient();
		// onPageStarted is called directly because no real page loads here. It must show the
		// progress plane at once.
		client.onPageStarted(wv, "http:///", null);
		assertEquals(View.VISIBLE, plane.getVisibility());
		client.onPageFinished(wv, "http:///");
		// After onPageFinished the plane stays up for about half a second: it is still visible at
		// 450 ms and hidden by 510 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
		assertEquals(View.VISIBLE, plane.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
		assertEquals(View.INVISIBLE, plane.getVisibility());
	}

	@Test
	public void popupPageLinkRules() {
		CCHWebViewP wv = new CCHWebViewP(act);
		WebViewClient client = shadowOf(wv).getWebViewClient();
		assertEquals("video/*", follow(client, wv, "http://localhost:8725/v.mp4", true).getType());
		assertEquals(Intent.ACTION_VIEW, follow(client, wv, "mailto:info@example.org", true).getAction());
		assertEquals(Intent.ACTION_VIEW, follow(client, wv, "http://example.org/", true).getAction());
		assertEquals(Intent.ACTION_DIAL, follow(client, wv, "tel:12345", true).getAction());
		// about:blank is not consumed, so the WebView would load it itself and no intent is
		// started.
		assertNull(follow(client, wv, "about:blank", false));
	}
}
