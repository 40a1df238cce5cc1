package com.ralnozo.android.DDML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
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

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land-hdpi")
public class DDMLBaseActivityTest {
	static DDMLResultView resultView(DDMLBaseActivity act) {
		return (DDMLResultView)((ViewGroup)act.findViewById(R.id.ResultFrame)).getChildAt(0);
	}

	static WebView pageWebView(DDMLBaseActivity act, int page) {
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
		assertEquals(View.VISIBLE, act.findViewById(R.id.SplashFrame).getVisibility());
		assertEquals("v1.0", ((TextView)act.findViewById(R.id.VersionTxt)).getText().toString());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AppHost.idle();
		assertEquals(View.INVISIBLE, act.findViewById(R.id.SplashFrame).getVisibility());
		assertEquals(View.VISIBLE, act.findViewById(R.id.CameraFrame).getVisibility());
		assertNotNull(act.findViewById(R.id.CameraFrame).findViewById(R.id.DebugB));
		DDMLCameraActivity camera = (DDMLCameraActivity)act.getLocalActivityManager().getActivity("Camera");
		assertTrue(((ViewGroup)act.findViewById(R.id.CameraFrame)).indexOfChild(camera.getWindow().getDecorView()) >= 0);
	}

	@Test
	public void showResultShowsTheContent() throws Exception {
		DDMLBaseActivity act = showContent(25);
		DDMLResultView rv = resultView(act);
		assertEquals(View.VISIBLE, act.findViewById(R.id.ResultFrame).getVisibility());
		assertEquals(0, rv.getCurPage());
		assertEquals("維多利亞港夜景燈...\nVictoria Harbour...",
				((TextView)act.findViewById(R.id.ResultBarTop).findViewById(R.id.Title)).getText().toString());
		assertEquals("http://localhost:8725/main/25.html?isAndroid=1", shadowOf(pageWebView(act, 0)).getLastLoadedUrl());
		assertTrue(act.findViewById(R.id.ResultButtonPhotos).isEnabled());
		assertTrue(act.findViewById(R.id.ResultButtonVideos).isEnabled());
		assertEquals(Color.parseColor("#6B2D5C"), ((ColorDrawable)act.findViewById(R.id.ResultContent).getBackground()).getColor());
		DDMLApp app = (DDMLApp)act.getApplication();
		assertEquals(25, app.getHistoryList().get(0).get("contentid"));
		app.loadHistoryFile();
		assertEquals(25, app.getHistoryList().get(0).get("contentid"));

		act.showResult(7, false, 0);
		AppHost.waitFor(() -> rv.getContentId() == 7);
		assertTrue(act.findViewById(R.id.ResultButtonMain).isEnabled());
		assertFalse(act.findViewById(R.id.ResultButtonPhotos).isEnabled());
		assertFalse(act.findViewById(R.id.ResultButtonVideos).isEnabled());
	}
}
