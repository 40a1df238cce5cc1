/*
 * Lets the user post an image with a caption of at most 140 characters to Weibo, and logs in
 * through OAuth when no access token is held. The send button builds an access token from the
 * stored key and secret. With a token, ImageSender uploads in the background through upload();
 * without one, loginWeibo fetches a request token and opens WeiBoWebView on the authorization
 * page. After login, onStart reads the callback URL left on the Weibo object, exchanges its
 * verifier for an access token and saves it to preferences; on other starts it reloads the saved
 * values. The Weibo object from Weibo.getInstance() carries the return URI and tokens between the
 * two screens.
 */
package com.ralnozo.android.DDML;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.net.AccessToken;
import com.weibo.net.RequestToken;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;
import com.weibo.net.WeiboParameters;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class WeiBoNActivity extends Activity {

	Weibo mWeibo = Weibo.getInstance();
	private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	private static final String FROM = "xweibo";
	private static final String URL_ACTIVITY_CALLBACK = "imarker://TimeLineActivity";
	private String rlt = "";
	/**
	 * Access token and secret, filled in onStart from a fresh exchange or from the "WeiBo"
	 * preferences; an empty key makes onStart start the login.
	 */
	private String key = "";
	private String secret = "";
	private String TAG = "WeiBoNActivity";

	private static final String SETTING_FILE = "SETTING_File";
	private static final String MSG_rlt = "msg_rlt";
	private String returnUrl = null;
	/**
	 * Set by loginWeibo so that onStart does not open the login screen a second time on its own.
	 */
	private boolean loginAsked = false;

	private String imgdescription;
	/**
	 * Default path, replaced in onCreate by the weiboSharePath extra.
	 */
	private String imagePath = Environment.getExternalStorageDirectory() + File.separator + "temphoto.png";
	private String shareContent;

	private EditText mEdit;
	private Button mSend;

	private ProgressDialog mProgressDialog;

	private TextView tvCharCounter;
	/**
	 * Limit enforced by the text watcher and shown as a remaining count.
	 */
	private int maxCharecter = 140;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibosharepage);

		// read data if there is
		SharedPreferences settings = getSharedPreferences(SETTING_FILE, MODE_PRIVATE);

		settings.edit();
		String st_rlt = settings.getString(MSG_rlt, "");
		mWeibo.setReturnRLT(st_rlt);

		// The extras carry the caption (weiboDescription) and the image path (weiboSharePath) from
		// the launching screen.
		Bundle bundle_share = getIntent().getExtras();

		if (!bundle_share.equals("")) {
			imgdescription = bundle_share.getString("weiboDescription");
			imagePath = bundle_share.getString("weiboSharePath");

			Log.i("WeiBo", "imgdescription= " + imgdescription);
			Log.i("WeiBo", "imagePath = " + imagePath);
		}

		mSend = (Button)findViewById(R.id.btnWBsend);
		mSend.setOnClickListener(shareToWeiBo);
		
		mEdit = (EditText)findViewById(R.id.etContent);
		mEdit.setText(imgdescription);
		mEdit.addTextChangedListener(weiboTextEditorWatcher);
		
		tvCharCounter = (TextView)findViewById(R.id.tvLimit);
		tvCharCounter.setText(maxCharecter + " characters");


		// The counter shows what is left of the limit; for example, a 20-character caption leaves
		// 120.
		int remainingCharCounts = maxCharecter - imgdescription.length();
		tvCharCounter.setText(remainingCharCounts + " characters");

	}

	/**
	 * Empty text only shows a toast. Otherwise the key and secret loaded in onStart become the
	 * access token, and an empty token leads to login instead of the upload.
	 */
	View.OnClickListener shareToWeiBo = new View.OnClickListener() {
		public void onClick(View v) {

			shareContent = mEdit.getText().toString();

			if (shareContent.equals("")) {
				Toast.makeText(WeiBoNActivity.this, "Please input some words", Toast.LENGTH_SHORT).show();
			} else {
				AccessToken accessToken = new AccessToken(key, secret);
				mWeibo.setAccessToken(accessToken);

				// Try to send message
				if (!TextUtils.isEmpty(mWeibo.getAccessToken().getToken())) {
					new ImageSender().execute();
				}
				else {
					loginWeibo();
				}
			}

		}
	};

	final TextWatcher weiboTextEditorWatcher = new TextWatcher() {

		// text before the current change, restored when the limit is exceeded
		String CurrentWord;

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			CurrentWord = s.toString();
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			tvCharCounter.setText((maxCharecter - s.length()) + " characters");

			// Over the limit, the text from before the edit is put back and the cursor moves to
			// the end. For example, pasting 5 characters into 139 gives 144, so the 139 return.
			// setText fires the watcher again, but the restored text is within the limit, so it
			// stops there.
			if (s.length() > maxCharecter) {
				mEdit.setText(CurrentWord);
				mEdit.setSelection(mEdit.length());
			}
		}

		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Runs the upload off the UI thread behind a modal progress dialog and reports the outcome in
	 * a toast; the Long result is 1 for success and 0 otherwise.
	 */
	private class ImageSender extends AsyncTask<URL, Integer, Long> {
		@Override
		protected void onPreExecute() {

			mProgressDialog = ProgressDialog.show(WeiBoNActivity.this, "", "Uploading information", true);
			// Not cancelable, so the dialog stays until onPostExecute closes it.
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}

		@Override
		protected Long doInBackground(URL... urls) {

			long result = 0;

			shareContent = mEdit.getText().toString();

			String returnValue;
			try {
				Log.i("WeiBo", "trying to send:");
				Log.i("WeiBo", "weibo app key: " + Weibo.APP_KEY);

				// Empty lon and lat keep coordinates out of the request.
				returnValue = upload(mWeibo, Weibo.APP_KEY, imagePath, shareContent, "", "");
				
				// A reply holding created_at counts as a posted status; any other reply, or a
				// WeiboException, leaves result at 0 and the toast says Post failed.
				if (returnValue.contains("created_at")) {
					result = 1;
				}
				Log.i("WeiBo", "Weibo return: " + returnValue);
			} catch (WeiboException e) {
				e.printStackTrace();
				Log.i("WeiBo", "upload catch" + e);
			}

			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Long result) {

			mProgressDialog.cancel();

			String s = "Post failed";

			if (result == 1) {
				s = "Post successfully";
			}

			Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Hands text and picture to the Weibo object's own share method, with the token and secret it
	 * currently holds.
	 */
	private void share2weibo(String content, String picPath) throws WeiboException {

		Weibo weibo = Weibo.getInstance();
		weibo.share2weibo(this, weibo.getAccessToken().getToken(), weibo.getAccessToken().getSecret(), content, picPath);
	}

	/**
	 * Sends a GET to statuses/friends_timeline.json with the app key as source, signed with the
	 * current access token, and returns the raw reply.
	 */
	private String getFriendTimeline(Weibo weibo) throws MalformedURLException, IOException, WeiboException {

		String url = Weibo.SERVER + "statuses/" + "friends_timeline.json";

		WeiboParameters bundle = new WeiboParameters();
		bundle.add("source", Weibo.APP_KEY);

		return weibo.request(this, url, bundle, "GET", mWeibo.getAccessToken());
	}

	/**
	 * POSTs the status text and the picture path (as pic) to statuses/upload.json, adding lon and
	 * lat only when non-empty, and returns the raw reply; failures are rethrown wrapped in a new
	 * WeiboException.
	 */
	private String upload(Weibo weibo, String source, String file, String status, String lon, String lat) throws WeiboException {

		WeiboParameters bundle = new WeiboParameters();

		bundle.add("source", source);
		bundle.add("pic", file);
		bundle.add("status", status);

		if (!TextUtils.isEmpty(lon)) {
			bundle.add("lon", lon);
		}
		if (!TextUtils.isEmpty(lat)) {
			bundle.add("lat", lat);
		}

		String url = Weibo.SERVER + "statuses/" + "upload.json";
		try {
			return weibo.request(this, url, bundle, "POST", mWeibo.getAccessToken());
		} catch (WeiboException e) {
			throw new WeiboException(e);
		}
	}

	/**
	 * Works like upload but without pic, posting text only to statuses/update.json.
	 */
	private String update(Weibo weibo, String source, String status, String lon, String lat) throws WeiboException {
		WeiboParameters bundle = new WeiboParameters();

		bundle.add("source", source);
		bundle.add("status", status);

		if (!TextUtils.isEmpty(lon)) {
			bundle.add("lon", lon);
		}
		if (!TextUtils.isEmpty(lat)) {
			bundle.add("lat", lat);
		}

		String url = Weibo.SERVER + "statuses/" + "update.json";

		return weibo.request(this, url, bundle, "POST", mWeibo.getAccessToken());
	}

	/**
	 * Obtains a request token with the app key, secret and callback URL, then opens WeiBoWebView
	 * on the authentication page for that token. A WeiboException is only printed, so no login
	 * screen appears in that case.
	 */
	public void loginWeibo() {
		loginAsked = true;

		mWeibo.setupConsumerConfig(CONSUMER_KEY, CONSUMER_SECRET);

		try {
			RequestToken requestToken = mWeibo.getRequestToken(this, Weibo.APP_KEY, Weibo.APP_SECRET, URL_ACTIVITY_CALLBACK);

			final String LoginPath = Weibo.URL_AUTHENTICATION + "?oauth_token=" + requestToken.getToken();

			Log.i("WeiBo", "LoginPath = : " + LoginPath);

			Intent intentWeiBoLogin = new Intent();
			intentWeiBoLogin.setClass(WeiBoNActivity.this, WeiBoWebView.class);

			Bundle bundleWeiBo = new Bundle();
			bundleWeiBo.putString("weiboLoginLink", LoginPath);

			intentWeiBoLogin.putExtras(bundleWeiBo);

			startActivity(intentWeiBoLogin);

		} catch (WeiboException e) {
			e.printStackTrace();
		}
	}

	protected void onStart() {

		super.onStart();
		// WeiBoWebView sets a return URI after the redirect to the callback. The verifier is taken
		// from it and exchanged for an access token, once. The token, secret and RLT are then saved
		// to the "WeiBo" preferences for later launches, if the exchange succeeded.
		if (mWeibo.getReturnURI() != null) {

			String temReturnUri = mWeibo.getReturnURI();
			// Cleared before use so that a later onStart does not exchange the same verifier
			// again.
			mWeibo.setReturnURI(null);
			Log.i("WeiBo", "temReturnUri = " + temReturnUri);

			// the verifier follows "oauth_verifier=" in the callback URL
			String[] arrayOauthVerifier = temReturnUri.split("oauth_verifier=");
			// Element 1 is everything after the marker; for example, "...&oauth_verifier=v1" gives
			// "v1".
			mWeibo.addOauthverifier(arrayOauthVerifier[1]);

			try {
				mWeibo.generateAccessToken(this, null);
			} catch (WeiboException e1) {
				e1.printStackTrace();
				// On failure nothing is saved, and the method returns before the login check
				// below.
				return;
			}

			rlt = mWeibo.getReturnRLT();
			key = mWeibo.getAccessToken().getToken();
			secret = mWeibo.getAccessToken().getSecret();

			SharedPreferences.Editor sharedata = getSharedPreferences("WeiBo", MODE_PRIVATE).edit();
			sharedata.putString("RLT", mWeibo.getReturnRLT());
			sharedata.putString("TOKEN", mWeibo.getAccessToken().getToken());
			sharedata.putString("SECRET", mWeibo.getAccessToken().getSecret());
			sharedata.commit();
		} else {

			// No callback is pending, so the values saved by an earlier login are reloaded;
			// missing entries become empty strings.
			SharedPreferences settings = getSharedPreferences("WeiBo", MODE_PRIVATE);

			rlt = settings.getString("RLT", "");
			key = settings.getString("TOKEN", "");
			secret = settings.getString("SECRET", "");
		}

		// An empty token starts the login flow, unless this screen has asked for it already. onStart
		// runs again when the login screen finishes; if the user backed out, sending asks again.
		if (key.equals("") && !loginAsked) {
			Log.i("WeiBo", "LoginAgain");
			loginWeibo();
		}

	}

}
