/*
 * Robolectric tests of the result view's share dialog, which must list Facebook, Twitter, Weibo,
 * Email and Cancel. With content 7 shown, Twitter, Weibo and Email start nothing. Once content 25
 * is shown and share.png in external storage is non-empty, each service's intent is checked: a
 * Facebook VIEW link, Twitter and Email as choosers around ACTION_SEND, and Weibo as an explicit
 * WeiBoNActivity intent. Cancel starts nothing.
 */
package com.ralnozo.android.DDML;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land-hdpi")
public class DDMLShareTest {
	DDMLBaseActivity act;

	/** Picks an item of the result view's share dialog and returns the intent it started, or null. */
	Intent share(int item) {
		act.findViewById(R.id.ButtonShare).performClick();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertArrayEquals(new CharSequence[] {"Facebook", "Twitter", "Weibo", "Email", "Cancel"}, dialog.getItems());
		dialog.clickOnItem(item);
		// getNextStartedActivity removes the intent it returns, so each call sees only the
		// activity that its own click started.
		return shadowOf(act).getNextStartedActivity();
	}

	@Test
	public void shareDialogStartsEachService() throws Exception {
		act = DDMLBaseActivityTest.showContent(7);
		assertNull(share(1));
		assertNull(share(2));
		assertNull(share(3));

		File local = new File(Environment.getExternalStorageDirectory(), "share.png");
		act.showResult(25, false, 0);
		// The image must be non-empty before sharing, because the intents attach it as a stream or
		// path.
		AppHost.waitFor(() -> DDMLBaseActivityTest.resultView(act).getContentId() == 25 && local.length() > 0);
		Thread.sleep(100);
		Intent facebook = share(0);
		assertEquals(Intent.ACTION_VIEW, facebook.getAction());
		assertTrue(facebook.getDataString().contains(Uri.encode("http://localhost:8725/share/25.png")));

		// Twitter's intent is a chooser, and the ACTION_SEND it wraps sits in EXTRA_INTENT.
		Intent twitter = share(1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, twitter.getAction());
		// The text is the title, a space and the description: "Victoria Harbour" + " " + "The
		// light show at eight.", which Email sends as separate subject and text.
		assertEquals("Victoria Harbour The light show at eight.", twitter.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(local), twitter.getParcelableExtra(Intent.EXTRA_STREAM));

		Intent weibo = share(2);
		assertEquals(WeiBoNActivity.class.getName(), weibo.getComponent().getClassName());
		assertEquals(local.toString(), weibo.getStringExtra("weiboSharePath"));
		assertEquals("Victoria Harbour The light show at eight.", weibo.getStringExtra("weiboDescription"));

		Intent email = share(3).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Victoria Harbour", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("The light show at eight.", email.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(local), email.getParcelableExtra(Intent.EXTRA_STREAM));

		assertNull(share(4));
	}
}
