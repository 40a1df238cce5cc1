/*
 * Robolectric tests of the Weibo share activity against the Weibo singleton kept in this test
 * source set. They cover the editor's 140-character limit and count, and a login through
 * WeiBoWebView that stores TOKEN and SECRET in the "WeiBo" preferences. They also cover logins
 * that were backed out or refused, which save nothing, and the toasts that report a post. setUp
 * clears the singleton's return URI and writes an empty share.png; open, saveToken and send give
 * each test an activity, a stored login and the resulting toast.
 */
package com.ralnozo.android.DDML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.weibo.net.Weibo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class WeiBoNActivityTest {
	File image;

	@Before
	public void setUp() throws Exception {
		// a new process: the shared Weibo instance holds no login yet
		Weibo.getInstance().setReturnURI(null);
		image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "share.png");
		// Creates or empties the file; the Weibo code here only checks that the picture path is a
		// file, so an empty one is enough.
		new FileOutputStream(image).close();
	}

	ActivityController<WeiBoNActivity> open(String text, String path) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeiBoNActivity.class)
				.putExtra("weiboDescription", text).putExtra("weiboSharePath", path);
		// setup() takes the activity through create, start and resume before the test looks at it.
		return Robolectric.buildActivity(WeiBoNActivity.class, intent).setup();
	}

	void saveToken() {
		// With a stored token, opening the activity starts no login, as the check on the second
		// open in the login test shows.
		RuntimeEnvironment.getApplication().getSharedPreferences("WeiBo", Context.MODE_PRIVATE).edit()
				.putString("TOKEN", "t1").putString("SECRET", "s1").commit();
	}

	String send(WeiBoNActivity act) throws Exception {
		act.findViewById(R.id.btnWBsend).performClick();
		// Waits for any toast and returns the newest one, so a test that sends twice must reset
		// the toasts in between.
		AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void editorCountsAndLimitsCharacters() throws Exception {
		WeiBoNActivity act = open("Victoria Harbour", image.toString()).get();
		EditText edit = act.findViewById(R.id.etContent);
		TextView limit = act.findViewById(R.id.tvLimit);
		assertEquals("Victoria Harbour", edit.getText().toString());
		// The limit is 140: "Victoria Harbour" has 16 characters, and 140-16 leaves 124.
		assertEquals("124 characters", limit.getText().toString());
		edit.setText("x".repeat(150));
		// An edit past the limit is refused whole, and the earlier text and count stay.
		assertEquals("Victoria Harbour", edit.getText().toString());
		assertEquals("124 characters", limit.getText().toString());

		String full = "x".repeat(140);
		edit.setText(full);
		assertEquals("0 characters", limit.getText().toString());
		// At exactly 140 characters, one more is refused.
		edit.append("y");
		assertEquals(full, edit.getText().toString());
		assertEquals("0 characters", limit.getText().toString());

		edit.setText("");
		assertEquals("Please input some words", send(act));
	}

	@Test
	public void loginSavesTheTokenForTheNextStart() throws Exception {
		ActivityController<WeiBoNActivity> controller = open("hello", image.toString());
		// Without a stored token, opening starts the login page with an authorization link.
		Intent login = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(WeiBoWebView.class.getName(), login.getComponent().getClassName());
		String link = login.getStringExtra("weiboLoginLink");
		assertTrue(link.startsWith(Weibo.URL_AUTHENTICATION + "?oauth_token="));

		WeiBoWebView page = Robolectric.buildActivity(WeiBoWebView.class, login).setup().get();
		WebView wv = page.findViewById(R.id.wvLogin);
		assertEquals(link, shadowOf(wv).getLastLoadedUrl());
		// A page start at the callback URI carrying a verifier ends the login page.
		shadowOf(wv).getWebViewClient().onPageStarted(wv, "imarker://TimeLineActivity?oauth_token=a&oauth_verifier=V42", null);
		assertTrue(page.isFinishing());

		// Coming back through restart stores the singleton's access token and a non-empty secret.
		controller.pause().stop().restart().start();
		SharedPreferences prefs = controller.get().getSharedPreferences("WeiBo", Context.MODE_PRIVATE);
		assertEquals(Weibo.getInstance().getAccessToken().getToken(), prefs.getString("TOKEN", ""));
		assertNotEquals("", prefs.getString("SECRET", ""));

		// As in setUp, a fresh process; the stored token alone must then allow a post.
		Weibo.getInstance().setReturnURI(null);
		WeiBoNActivity next = open("hello", image.toString()).get();
		assertNull(shadowOf(next).getNextStartedActivity());
		assertEquals("Post successfully", send(next));
	}

	@Test
	public void backingOutOrARefusedLoginSavesNothingAndAsksNoMore() throws Exception {
		ActivityController<WeiBoNActivity> controller = open("hello", image.toString());
		assertNotNull(shadowOf(controller.get()).getNextStartedActivity());
		controller.pause().stop().restart().start();
		// Returning with no callback URI starts no second login.
		assertNull(shadowOf(controller.get()).getNextStartedActivity());

		// a new process, back from a login whose verifier was spent already
		Weibo weibo = Weibo.getInstance();
		weibo.addOauthverifier("V9");
		// This exchange uses up V9, so the exchange on the coming restart fails.
		weibo.generateAccessToken(null, null);
		weibo.setAccessToken(null);
		weibo.setReturnURI("imarker://TimeLineActivity?oauth_token=a&oauth_verifier=V9");
		controller.pause().stop().restart().start();
		SharedPreferences prefs = controller.get().getSharedPreferences("WeiBo", Context.MODE_PRIVATE);
		assertEquals("", prefs.getString("TOKEN", ""));
	}

	@Test
	public void postReportsSuccessOrFailure() throws Exception {
		saveToken();
		assertEquals("Post successfully", send(open("hello", image.toString()).get()));
		ShadowToast.reset();
		// A picture path with ".gone" appended names no file, so the post fails.
		assertEquals("Post failed", send(open("hello", image + ".gone").get()));
	}
}
