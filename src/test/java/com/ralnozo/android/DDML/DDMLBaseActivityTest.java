/*
 * Drives DDMLBaseActivity end to end in landscape hdpi against the content server. It covers the
 * splash giving way to the camera, showing a content id on the result page, the page buttons, the
 * error dialog for unknown content, the debug buttons, the back key, and recreation. The helpers
 * find views by id: ResultFrame's first child is the DDMLResultView, and each child of
 * ResultContent holds one page's WebView. showContent launches through AppHost and then waits
 * until the result view reports the id, because the content arrives from the app's threads.
 */
package com.ralnozo.android.DDML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land-hdpi")
public class DDMLBaseActivityTest {
	static DDMLResultView resultView(DDMLBaseActivity act) {
		return (DDMLResultView)((ViewGroup)act.findViewById(R.id.ResultFrame)).getChildAt(0);
	}

	static WebView pageWebView(DDMLBaseActivity act, int page) {
		// The page index picks a child of ResultContent: 0 is main, 1 photos and 2 videos, as the
		// button tests show.
		return ((ViewGroup)act.findViewById(R.id.ResultContent)).getChildAt(page).findViewById(R.id.CCHWebWV);
	}

	static DDMLBaseActivity showContent(int id) throws Exception {
		DDMLBaseActivity act = AppHost.launch().get();
		act.showResult(id, false, 0);
		AppHost.waitFor(() -> resultView(act).getContentId() == id);
		return act;
	}

	@Test
	public void launchShowsSplashThenCamera() throws Exception {
		AppHost.prepare();
		DDMLBaseActivity act = Robolectric.buildActivity(DDMLBaseActivity.class).setup().get();
		// The splash is up before any looper time passes. One simulated second later it has given
		// way to the camera.
		assertEquals(View.VISIBLE, act.findViewById(R.id.SplashFrame).getVisibility());
		assertEquals("v1.0", ((TextView)act.findViewById(R.id.VersionTxt)).getText().toString());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AppHost.idle();
		assertEquals(View.INVISIBLE, act.findViewById(R.id.SplashFrame).getVisibility());
		assertEquals(View.VISIBLE, act.findViewById(R.id.CameraFrame).getVisibility());
		assertNotNull(act.findViewById(R.id.CameraFrame).findViewById(R.id.DebugB));
		// The camera runs as a child activity registered under "Camera" in the
		// LocalActivityManager, and its decor view must be placed inside CameraFrame.
		DDMLCameraActivity camera = (DDMLCameraActivity)act.getLocalActivityManager().getActivity("Camera");
		assertTrue(((ViewGroup)act.findViewById(R.id.CameraFrame)).indexOfChild(camera.getWindow().getDecorView()) >= 0);
	}

	@Test
	public void showResultShowsTheContent() throws Exception {
		DDMLBaseActivity act = showContent(25);
		DDMLResultView rv = resultView(act);
		assertEquals(View.VISIBLE, act.findViewById(R.id.ResultFrame).getVisibility());
		assertEquals(0, rv.getCurPage());
		// The title bar shows two lines, each title shortened and ended with "...".
		assertEquals("維多利亞港夜景燈...\nVictoria Harbour...",
				((TextView)act.findViewById(R.id.ResultBarTop).findViewById(R.id.Title)).getText().toString());
		// The main page loads the server URL for the id with isAndroid=1 appended.
		assertEquals("http://localhost:8725/main/25.html?isAndroid=1", shadowOf(pageWebView(act, 0)).getLastLoadedUrl());
		assertTrue(act.findViewById(R.id.ResultButtonPhotos).isEnabled());
		assertTrue(act.findViewById(R.id.ResultButtonVideos).isEnabled());
		// The content background takes the bgcolor value from the content XML.
		assertEquals(Color.parseColor("#6B2D5C"), ((ColorDrawable)act.findViewById(R.id.ResultContent).getBackground()).getColor());
		DDMLApp app = (DDMLApp)act.getApplication();
		assertEquals(25, app.getHistoryList().get(0).get("contentid"));
		// Reloading the history file shows the entry was also written to storage, not only kept in
		// memory.
		app.loadHistoryFile();
		assertEquals(25, app.getHistoryList().get(0).get("contentid"));

		// The same result view is reused, so rv is still valid. For content 7 only the main button
		// is expected to stay enabled.
		act.showResult(7, false, 0);
		AppHost.waitFor(() -> rv.getContentId() == 7);
		assertTrue(act.findViewById(R.id.ResultButtonMain).isEnabled());
		assertFalse(act.findViewById(R.id.ResultButtonPhotos).isEnabled());
		assertFalse(act.findViewById(R.id.ResultButtonVideos).isEnabled());
	}

	@Test
	public void pageButtonsSwitchPages() throws Exception {
		DDMLBaseActivity act = showContent(25);
		DDMLResultView rv = resultView(act);
		act.findViewById(R.id.ResultButtonPhotos).performClick();
		assertEquals(1, rv.getCurPage());
		// Selection follows the page: the pressed button becomes selected and the previous one is
		// cleared.
		assertTrue(act.findViewById(R.id.ResultButtonPhotos).isSelected());
		assertFalse(act.findViewById(R.id.ResultButtonMain).isSelected());
		assertEquals(View.VISIBLE, ((ViewGroup)act.findViewById(R.id.ResultContent)).getChildAt(1).getVisibility());

		act.findViewById(R.id.ResultButtonVideos).performClick();
		assertEquals(2, rv.getCurPage());
		// Page 2's WebView holds the video URL for the id, with the same isAndroid=1 query.
		assertEquals("http://localhost:8725/video/25.html?isAndroid=1", shadowOf(pageWebView(act, 2)).getLastLoadedUrl());

		act.findViewById(R.id.ResultButtonHistory).performClick();
		assertEquals(3, rv.getCurPage());
		// History is page 3, and it sets the title to History instead of the content titles.
		assertEquals("History", ((TextView)act.findViewById(R.id.ResultBarTop).findViewById(R.id.Title)).getText().toString());

		act.findViewById(R.id.ResultButtonCamera).performClick();
		// Idle runs the posted switch back to the camera. The content id resets to -1 and the
		// camera child activity exists again.
		AppHost.idle();
		assertEquals(-1, rv.getContentId());
		assertEquals(View.VISIBLE, act.findViewById(R.id.CameraFrame).getVisibility());
		assertEquals(View.INVISIBLE, act.findViewById(R.id.ResultFrame).getVisibility());
		assertNotNull(act.getLocalActivityManager().getActivity("Camera"));
	}

	@Test
	public void missingContentShowsTheErrorDialog() throws Exception {
		DDMLBaseActivity act = AppHost.launch().get();
		act.showResult(99, false, 0);
		AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(act.getString(R.string.errordlgtitle), shadowOf(dialog).getTitle().toString());
		assertEquals(act.getString(R.string.errordlgmsg), shadowOf(dialog).getMessage().toString());
		// Confirming the dialog after an ordinary request returns to the camera.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertEquals(View.VISIBLE, act.findViewById(R.id.CameraFrame).getVisibility());
		assertNotNull(act.getLocalActivityManager().getActivity("Camera"));

		// With the second argument true, confirming the same failure leads instead to the history
		// page of the result frame.
		act.showResult(99, true, 0);
		// Waits for a new dialog rather than the one already dismissed.
		AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertEquals(3, resultView(act).getCurPage());
		assertEquals(View.VISIBLE, act.findViewById(R.id.ResultFrame).getVisibility());
	}

	@Test
	public void debugPanelButtons() throws Exception {
		DDMLBaseActivity act = showContent(7);
		DDMLApp app = (DDMLApp)act.getApplication();
		assertEquals(1, app.getHistoryList().size());
		// DebugA empties the history list.
		act.findViewById(R.id.ResultFrame).findViewById(R.id.DebugA).performClick();
		assertTrue(app.getHistoryList().isEmpty());

		// DebugB loads content 25.
		act.findViewById(R.id.ResultFrame).findViewById(R.id.DebugB).performClick();
		AppHost.waitFor(() -> resultView(act).getContentId() == 25);

		act.findViewById(R.id.ResultFrame).findViewById(R.id.DebugC).performClick();
		Intent video = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("video/*", video.getType());
	}

	@Test
	public void backKeyClosesPopupThenResultThenDefaults() throws Exception {
		DDMLBaseActivity act = showContent(25);
		DDMLResultView rv = resultView(act);
		act.findViewById(R.id.ResultButtonPhotos).performClick();
		act.findViewById(R.id.ResultPhotosThumb0).performClick();
		assertTrue(rv.getPhotoPopupShown());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back closes the photo popup and reports the key handled, staying on the photos
		// page.
		assertTrue(act.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertFalse(rv.getPhotoPopupShown());
		assertEquals(1, rv.getCurPage());

		// The second back leaves the result page: the page becomes -1, and after idle the camera
		// frame is visible.
		assertTrue(act.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		AppHost.idle();
		assertEquals(-1, rv.getCurPage());
		assertEquals(View.VISIBLE, act.findViewById(R.id.CameraFrame).getVisibility());

		// The third back has nothing left to close, so it goes to the default handling, which
		// finishes the activity. It is sent as a down and up pair because that handling acts on
		// the release.
		act.dispatchKeyEvent(back);
		act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(act.isFinishing());
	}

	@Test
	public void recreatedActivityComesBackOnTheResultPage() throws Exception {
		ActivityController<DDMLBaseActivity> controller = AppHost.launch();
		DDMLBaseActivity act = controller.get();
		act.showResult(25, false, 0);
		AppHost.waitFor(() -> resultView(act).getContentId() == 25);
		act.findViewById(R.id.ResultButtonPhotos).performClick();

		// recreate destroys the activity and rebuilds it from its saved state. The new instance is
		// expected to skip the splash and come back with content 25 on the photos page.
		DDMLBaseActivity again = controller.recreate().get();
		AppHost.idle();
		assertEquals(View.INVISIBLE, again.findViewById(R.id.SplashFrame).getVisibility());
		assertEquals(View.VISIBLE, again.findViewById(R.id.ResultFrame).getVisibility());
		assertEquals(1, resultView(again).getCurPage());
		assertEquals(25, resultView(again).getContentId());
	}
}
