/*
 * Each method builds one intent and starts it at once on the given activity. No state is kept, so
 * the calls are independent and may come in any order. The image arguments differ: FacebookShare
 * takes szImage as a URL to put into a query string, while the other methods take a path to a
 * local file.
 */
package com.ralnozo.android.DDML;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Shares a result through intents: Facebook's share page in the browser, Twitter and email through
 * the send chooser, Weibo through WeiBoNActivity.
 */
public class DDMLShare {
	public void FacebookShare(Activity act, String szText1, String szText2, String szImage)
	{
		// Both query values go through Uri.encode, so spaces or '&' in the texts cannot break the
		// query. The two texts are joined with one space into the t parameter.
		act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sharer.php?u="
				+ Uri.encode(szImage) + "&t=" + Uri.encode(szText1 + " " + szText2))));
	}

	public void TwitterShare(Activity act, String szText, String szImageLocal)
	{
		Intent i = new Intent(Intent.ACTION_SEND).setType("image/*")
				.putExtra(Intent.EXTRA_TEXT, szText)
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(szImageLocal)));
		act.startActivity(Intent.createChooser(i, "Twitter"));
	}

	public void SinaShare(Activity act, String szText, String szImageLocal)
	{
		act.startActivity(new Intent(act, WeiBoNActivity.class)
				.putExtra("weiboDescription", szText)
				.putExtra("weiboSharePath", szImageLocal));
	}

	public void emailShare(Activity act, String szText1, String szText2, String szImageLocal)
	{
		// The message/rfc822 type limits the chooser to apps that handle that type, which are
		// typically mail clients. szText1 becomes the subject and szText2 the body.
		Intent i = new Intent(Intent.ACTION_SEND).setType("message/rfc822")
				.putExtra(Intent.EXTRA_SUBJECT, szText1)
				.putExtra(Intent.EXTRA_TEXT, szText2)
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(szImageLocal)));
		act.startActivity(Intent.createChooser(i, "Email"));
	}
}
