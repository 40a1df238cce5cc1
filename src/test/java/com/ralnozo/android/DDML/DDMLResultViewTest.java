/*
 * Robolectric tests of the result view's photos page. Content 25 gives three thumbnails with
 * captions; the first two become enabled and the third stays disabled. Clicking a thumbnail opens
 * a popup whose CCHSpinView holds one WebView page per photo. The drag helper swipes between
 * photos, either with the page taking the touch or through the spin view's own dispatch, and the
 * popup's "index/count" title and description follow. The second test feeds nine photos through
 * setContent and checks that only eight reach the thumbnails and the popup.
 */
package com.ralnozo.android.DDML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land-hdpi")
public class DDMLResultViewTest {
	DDMLBaseActivity act;

	ViewGroup thumb(int n) {
		// Maps n = 0..2 to the three thumbnail ids; any other n throws
		// ArrayIndexOutOfBoundsException.
		return act.findViewById(new int[] {R.id.ResultPhotosThumb0, R.id.ResultPhotosThumb1, R.id.ResultPhotosThumb2}[n]);
	}

	String text(int id) {
		return ((TextView)act.findViewById(id)).getText().toString();
	}

	/** The photo page the spin view shows. */
	String shownPhotoPage(CCHSpinView spin) {
		// Reads the HTML that the current frame's WebView last got through loadDataWithBaseURL.
		return shadowOf((CCHWebViewP)spin.getChildAt(spin.mCurrentFrame)).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * A finger drag across the spin view, dispatched as a device does: the spin view sees each event
	 * first, then the page under the finger (a WebView, which takes the touch); then the frames
	 * that draw the spin view's scroll. Unless pageTakesTouch, the events go through the spin
	 * view's dispatch, where no page takes them.
	 */
	static void drag(CCHSpinView spin, int fromX, int toX, boolean pageTakesTouch) {
		// The page is taken before the moves, so all three events go to the page that was current
		// at the down.
		View page = spin.getChildAt(spin.mCurrentFrame);
		long t = SystemClock.uptimeMillis();
		int[][] moves = {{MotionEvent.ACTION_DOWN, fromX}, {MotionEvent.ACTION_MOVE, toX}, {MotionEvent.ACTION_UP, toX}};
		for (int[] move : moves) {
			// Arguments are evaluated left to right, so each event's down time is the old t and
			// its event time is t+50. The three events therefore fall 50 ms apart, all at y = 100
			// with no meta state.
			MotionEvent ev = MotionEvent.obtain(t, t += 50, move[0], move[1], 100, 0);
			if (!pageTakesTouch) spin.dispatchTouchEvent(ev);
			else {
				// The spin view only watches the gesture through interception while the WebView
				// consumes it, so the swipe must be detected there.
				spin.onInterceptTouchEvent(ev);
				page.onTouchEvent(ev);
			}
		}
		// Three rounds of 300 ms of idling, each followed by computeScroll, give the scroll
		// animation 900 ms to settle.
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			spin.computeScroll();
		}
	}

	@Test
	public void photosPageAndPopup() throws Exception {
		act = DDMLBaseActivityTest.showContent(25);
		act.findViewById(R.id.ResultButtonPhotos).performClick();
		assertEquals("Harbour at dusk", ((TextView)thumb(0).findViewById(R.id.Title)).getText().toString());
		assertEquals("Lasers over the water", ((TextView)thumb(2).findViewById(R.id.Title)).getText().toString());
		AppHost.waitFor(() -> thumb(0).isEnabled() && thumb(1).isEnabled());
		// An enabled thumbnail holds exactly one child in its Thumb container.
		assertEquals(1, ((ViewGroup)thumb(0).findViewById(R.id.Thumb)).getChildCount());
		assertFalse(thumb(2).isEnabled());

		thumb(0).performClick();
		assertTrue(DDMLBaseActivityTest.resultView(act).getPhotoPopupShown());
		// The title is the 1-based photo index over the photo count.
		assertEquals("1/3", text(R.id.PhotosPopupTitle));
		assertEquals("Harbour at dusk", text(R.id.PhotosPopupDescription));
		CCHSpinView spin = (CCHSpinView)((ViewGroup)act.findViewById(R.id.ResultButtonPhotosFrame)).getChildAt(0);
		assertTrue(shownPhotoPage(spin).contains("src=\"http://localhost:8725/photos/p1.png\""));

		// Pending main-looper work runs first, so the spin view has its width before the drag uses
		// it.
		AppHost.idle();
		// Dragging right to left, from width-20 to 20, moves to the next photo.
		drag(spin, spin.getWidth() - 20, 20, true);
		assertEquals("2/3", text(R.id.PhotosPopupTitle));
		// The description is not visible on the second photo, and it is visible again once the
		// view returns to the first.
		assertNotEquals(View.VISIBLE, act.findViewById(R.id.PhotosPopupDescription).getVisibility());
		assertTrue(shownPhotoPage(spin).contains("photos/p2.png"));
		drag(spin, 20, spin.getWidth() - 20, true);
		assertEquals("1/3", text(R.id.PhotosPopupTitle));
		assertEquals(View.VISIBLE, act.findViewById(R.id.PhotosPopupDescription).getVisibility());
		// The same swipe sent through dispatchTouchEvent, with no page taking it, also advances to
		// the next photo.
		drag(spin, spin.getWidth() - 20, 20, false);
		assertEquals("2/3", text(R.id.PhotosPopupTitle));

		act.findViewById(R.id.ResultButtonPhotosBack).performClick();
		assertFalse(DDMLBaseActivityTest.resultView(act).getPhotoPopupShown());
		// Closing the popup leaves the frame's parent INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, ((View)act.findViewById(R.id.ResultButtonPhotosFrame).getParent()).getVisibility());
	}

	@Test
	public void contentWithMorePhotosThanThumbnailsShowsTheFirstEight() throws Exception {
		act = DDMLBaseActivityTest.showContent(25);
		// Nine photos, each a map of pimage and pcaption, one more than the eight thumbnails.
		ArrayList<HashMap<String, Object>> photos = new ArrayList<HashMap<String, Object>>();
		for (int i = 1; i <= 9; i++) {
			HashMap<String, Object> photo = new HashMap<String, Object>();
			photo.put("pimage", "p" + i + ".png");
			photo.put("pcaption", "Photo " + i);
			photos.add(photo);
		}
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("xmlid", 26);
		data.put("photo", photos);
		assertTrue(DDMLBaseActivityTest.resultView(act).setContent(data, 1));
		assertEquals("Photo 8", ((TextView)act.findViewById(R.id.ResultPhotosThumb7).findViewById(R.id.Title)).getText().toString());
		act.findViewById(R.id.ResultPhotosThumb7).performClick();
		// The ninth photo is left out of the popup's count too, so the last thumbnail opens as
		// "8/8".
		assertEquals("8/8", text(R.id.PhotosPopupTitle));
	}
}
