/*
 * Checks CCH2DScroll on a plain activity. A 2000x2000 view sits in a 400x300 scroller, and touch
 * events built by hand drag it around. The scroller must pan on both axes and show or hide its
 * left and right arrows as room to scroll appears or runs out. The scroller is measured and laid
 * out by hand because it is never added to the activity's window.
 */
package com.ralnozo.android.DDML;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CCH2DScrollTest {
	/** A finger drag; its first move is the one a scroller takes over the touch with. */
	static void drag(View v, int fromX, int fromY, int toX, int toY) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		// The first move covers only a quarter of the distance, and the second move completes it.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (3 * fromX + toX) / 4, (3 * fromY + toY) / 4, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	@Test
	public void dragPansBothAxesAndArrowsShowWhereMoreLies() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		CCH2DScroll scroll = new CCH2DScroll(act);
		View content = new View(act);
		content.setLayoutParams(new FrameLayout.LayoutParams(2000, 2000));
		scroll.setView(content);
		scroll.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		scroll.layout(0, 0, 400, 300);
		// At scroll 0 only the right arrow is visible, because the content extends past the right
		// edge but not past the left.
		View left = scroll.findViewById(R.id.arrowL), right = scroll.findViewById(R.id.arrowR);
		assertEquals(View.GONE, left.getVisibility());
		assertEquals(View.VISIBLE, right.getVisibility());

		ViewGroup horizontal = (ViewGroup)scroll.getChildAt(0);
		// The drag from (300,250) to (100,100) moves the finger 200 left and 150 up. The content
		// is expected to scroll by exactly that much: 200 on the outer horizontal scroller and 150
		// on its vertical child.
		drag(scroll, 300, 250, 100, 100);
		assertEquals(200, horizontal.getScrollX());
		assertEquals(150, horizontal.getChildAt(0).getScrollY());
		assertEquals(View.VISIBLE, left.getVisibility());
		assertEquals(View.VISIBLE, right.getVisibility());

		// Four more drags of 380 each would reach 200 + 1520 = 1720. That is past the maximum of
		// 2000 - 400 = 1600, so the horizontal scroll is expected to clamp at 1600. At that point
		// the right arrow hides and the left arrow stays.
		for (int i = 0; i < 4; i++) drag(scroll, 390, 100, 10, 100);
		assertEquals(1600, horizontal.getScrollX());
		assertEquals(View.VISIBLE, left.getVisibility());
		assertEquals(View.GONE, right.getVisibility());
	}
}
