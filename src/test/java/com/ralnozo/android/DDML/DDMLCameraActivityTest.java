/*
 * Tests DDMLCameraActivity as hosted by DDMLBaseActivity, using Robolectric's Camera and
 * SurfaceView shadows to play the device. Preview frames, surface creation, autofocus results and
 * window focus changes are all fed in by hand. The cases cover a scanned marker opening its
 * content, a camera that cannot be opened, the torch button, a tap holding back tracking until
 * focus succeeds, the history button, and the camera being released and reopened as focus is lost
 * and regained.
 */
package com.ralnozo.android.DDML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Camera;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land-hdpi")
public class DDMLCameraActivityTest {
	/** A device whose camera is held by another app. */
	@Implements(Camera.class)
	public static class ShadowBusyCamera extends ShadowCamera {
		/**
		 * Replacing the static open makes the activity's attempt to open the camera fail, so its
		 * error path runs.
		 */
		@Implementation
		protected static Camera open() { throw new RuntimeException("Fail to connect to camera service"); }
	}

	/**
	 * The host activity, kept so the tests can read its result view, its frames and whether it is
	 * finishing.
	 */
	DDMLBaseActivity base;

	/** Launches the app and plays the device's part: the preview surface is created. */
	DDMLCameraActivity startCamera() throws Exception {
		base = AppHost.launch().get();
		DDMLCameraActivity cam = (DDMLCameraActivity)base.getLocalActivityManager().getActivity("Camera");
		// Nothing creates the surface by itself here, so each registered callback is told
		// surfaceCreated. Without this the activity would never hear of a preview surface.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(cam.mSurfaceCamera).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks())
			cb.surfaceCreated(holder);
		AppHost.idle();
		return cam;
	}

	/** A 640x480 preview frame whose centre carries marker id (0 for none). */
	static byte[] frame(int id) {
		// A YUV 4:2:0 frame: a 640x480 luminance plane plus half as much chroma, 460800 bytes in
		// all.
		byte[] data = new byte[640 * 480 * 3 / 2];
		// The luminance is a ramp that restarts on each 640-byte row, going from 0 up to 639 / 4 =
		// 159, so the image is not uniform.
		for (int i = 0; i < 640 * 480; i++) data[i] = (byte)(i % 640 / 4);
		// An 8x8 square at rows 236 to 243 and columns 316 to 323, around the centre (320,240), is
		// set to the id byte.
		for (int y = 236; y < 244; y++)
			for (int x = 316; x < 324; x++) data[y * 640 + x] = (byte)id;
		return data;
	}

	/** Delivers a frame and waits for the tracker thread that it may start. */
	static void deliver(Camera camera, byte[] data) throws InterruptedException {
		shadowOf(camera).invokePreviewCallback(data);
		// The sleep gives a tracker thread time to finish before idle runs what it posted.
		Thread.sleep(300);
		AppHost.idle();
	}

	static void setFlashModes(String... modes) {
		// The test relies on these modes still being seen when the activity opens its own camera
		// later. This camera is released at once.
		Camera c = Camera.open();
		shadowOf(c.getParameters()).setSupportedFlashModes(modes);
		c.release();
	}

	@Test
	public void scanOpensTheMarkersContent() throws Exception {
		DDMLCameraActivity cam = startCamera();
		Camera camera = cam.cameraInstance;
		// The activity is expected to choose a 640x480 preview, which matches the frames built by
		// frame.
		assertEquals(640, camera.getParameters().getPreviewSize().width);
		// A frame with no marker leaves the camera frame showing and mp null.
		deliver(camera, frame(0));
		assertEquals(View.VISIBLE, base.findViewById(R.id.CameraFrame).getVisibility());
		assertNull(cam.mp);

		// Marker 7 is expected to open content 7 on its main page, vibrate for 300 ms and leave mp
		// playing.
		shadowOf(camera).invokePreviewCallback(frame(7));
		AppHost.waitFor(() -> DDMLBaseActivityTest.resultView(base).getContentId() == 7);
		assertTrue(cam.mp.isPlaying());
		Vibrator vibrator = (Vibrator)base.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(300, shadowOf(vibrator).getMilliseconds());
		assertEquals(0, DDMLBaseActivityTest.resultView(base).getCurPage());
	}

	@Test
	@Config(shadows = ShadowBusyCamera.class)
	public void cameraFailureShowsDialogThatFinishes() throws Exception {
		startCamera();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog shows the camera error text, and its positive button finishes the host
		// activity.
		assertEquals(base.getString(R.string.errordlgcamera), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertTrue(base.isFinishing());
	}

	@Test
	public void torchButtonSwitchesFlash() throws Exception {
		// The torch button shows only when torch is among the supported flash modes.
		setFlashModes("off", "torch");
		DDMLCameraActivity cam = startCamera();
		View torch = cam.mCameraOverlay.findViewById(R.id.CameraButtonTorch);
		View icon = torch.findViewById(R.id.TorchIcon);
		assertEquals(View.VISIBLE, torch.getVisibility());
		// Each tap switches the flash mode between torch and off and swaps the icon drawable to
		// match.
		torch.performClick();
		assertEquals("torch", cam.cameraInstance.getParameters().getFlashMode());
		assertEquals(R.drawable.lightning_on, shadowOf(icon.getBackground()).getCreatedFromResId());
		torch.performClick();
		assertEquals("off", cam.cameraInstance.getParameters().getFlashMode());
		assertEquals(R.drawable.lightning_off, shadowOf(icon.getBackground()).getCreatedFromResId());
	}

	@Test
	public void noTorchModeHidesTheButton() throws Exception {
		// With flash modes but no torch, the button is made invisible rather than removed from
		// layout.
		setFlashModes("auto", "on", "off");
		DDMLCameraActivity cam = startCamera();
		assertEquals(View.INVISIBLE, cam.mCameraOverlay.findViewById(R.id.CameraButtonTorch).getVisibility());
	}

	@Test
	public void tapFocusesBeforeTracking() throws Exception {
		DDMLCameraActivity cam = startCamera();
		Camera camera = cam.cameraInstance;
		// After a tap on the overlay, the next frame starts an autofocus request instead of
		// looking for a marker.
		cam.mCameraOverlay.performClick();
		shadowOf(camera).invokePreviewCallback(frame(7));
		// busy from the frame on, before its worker thread runs, so no second worker starts
		assertTrue(cam.bTrackerBusy);
		AppHost.waitFor(() -> shadowOf(camera).hasRequestedAutoFocus());
		// While that autofocus is pending, a marker frame is ignored and no content opens.
		deliver(camera, frame(7));
		assertEquals(-1, DDMLBaseActivityTest.resultView(base).getContentId());
		assertEquals(View.VISIBLE, base.findViewById(R.id.CameraFrame).getVisibility());

		// Once the autofocus callback reports success, the next frame is tracked and opens content
		// 7.
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		shadowOf(camera).invokePreviewCallback(frame(7));
		AppHost.waitFor(() -> DDMLBaseActivityTest.resultView(base).getContentId() == 7);
	}

	@Test
	public void historyButtonOpensTheHistoryPage() throws Exception {
		DDMLCameraActivity cam = startCamera();
		cam.mCameraOverlay.findViewById(R.id.CameraButtonHistory).performClick();
		AppHost.idle();
		DDMLResultView rv = DDMLBaseActivityTest.resultView(base);
		assertEquals(3, rv.getCurPage());
		// The history button opens the result frame on page 3 without loading any content, so the
		// id stays -1.
		assertEquals(-1, rv.getContentId());
		assertEquals(View.VISIBLE, base.findViewById(R.id.ResultFrame).getVisibility());
	}

	@Test
	public void focusLossReleasesAndFocusReopensTheCamera() throws Exception {
		DDMLCameraActivity cam = startCamera();
		Camera first = cam.cameraInstance;
		View.OnFocusChangeListener focus = cam.getWindow().getDecorView().getOnFocusChangeListener();
		// Gaining focus while a camera is already open keeps the same instance.
		focus.onFocusChange(null, true);
		AppHost.idle();
		assertSame(first, cam.cameraInstance);

		// a tap to focus, and the window loses focus before the autofocus ends
		cam.mCameraOverlay.performClick();
		shadowOf(first).invokePreviewCallback(frame(0));
		AppHost.waitFor(() -> shadowOf(first).hasRequestedAutoFocus());
		// Losing focus during the autofocus releases the camera at once, clears cameraInstance and
		// hides the window's decor view.
		focus.onFocusChange(null, false);
		assertTrue(shadowOf(first).isReleased());
		assertNull(cam.cameraInstance);
		assertEquals(View.INVISIBLE, cam.getWindow().getDecorView().getVisibility());

		// Regaining focus opens a new camera and starts its preview. The pending autofocus does
		// not carry over, so the next marker frame is tracked and opens content 7.
		focus.onFocusChange(null, true);
		AppHost.idle();
		assertNotNull(cam.cameraInstance);
		assertFalse(shadowOf(cam.cameraInstance).isReleased());
		assertTrue(shadowOf(cam.cameraInstance).isPreviewing());
		shadowOf(cam.cameraInstance).invokePreviewCallback(frame(7));
		AppHost.waitFor(() -> DDMLBaseActivityTest.resultView(base).getContentId() == 7);
	}
}
