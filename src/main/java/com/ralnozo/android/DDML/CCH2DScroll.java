/*
 * Nests a vertical scroll view inside a horizontal one around a single content frame, and draws an
 * inflated overlay with left and right arrows on top. Both inner scrollers consume their own
 * touches and hand them to onScrollTouched, which moves each axis by the finger's raw movement and
 * then refreshes the arrows. Layout passes refresh the arrows too, and setView swaps the content
 * shown inside the frame.
 */
package com.ralnozo.android.DDML;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

public class CCH2DScroll extends FrameLayout {
	private Context context;
	private FrameLayout container;
	CCHScrollH hsv;
	CCHScrollV vsv;
	private ViewGroup mOverlay;
	private View ArrowL, ArrowR;
	
	public CCH2DScroll(Context context) { super(context); Init(context); }
	/**
	 * Ignores both arguments and puts the two inner scrollers back at their origin.
	 */
	@Override
	public void scrollTo(int l, int t) { hsv.scrollTo(0,0); vsv.scrollTo(0,0); }
	
	public void Init(Context context) {
		this.context = context;
		container = new FrameLayout(context);
		container.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                                                   LayoutParams.FILL_PARENT));
		hsv = new CCHScrollH(context);
		hsv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                                             LayoutParams.FILL_PARENT));
		hsv.setScrollBarStyle(ScrollView.SCROLLBARS_INSIDE_OVERLAY);
		vsv = new CCHScrollV(context);
		vsv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                                                               LayoutParams.FILL_PARENT));
		vsv.setScrollBarStyle(ScrollView.SCROLLBARS_INSIDE_OVERLAY);
		vsv.addView(container);
		hsv.addView(vsv);
		addView(hsv);
		// The overlay is added after the scrollers, so it is drawn above them and the arrows float
		// over the content.
		mOverlay = (ViewGroup) ViewGroup.inflate(context, R.layout.scroll2d_over, null);
		mOverlay.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT));
		ArrowL = mOverlay.findViewById(R.id.arrowL);
		ArrowR = mOverlay.findViewById(R.id.arrowR);
		addView(mOverlay);
	}
	
	private class CCHScrollH extends HorizontalScrollView {
		public CCHScrollH(Context context) { super(context); }
		public boolean isOnLeft() {
			// Allows a 20 px margin, so the left arrow is already hidden when the view is within
			// 20 px of the left edge.
			return computeHorizontalScrollOffset() <= 20;
	    }
	    public boolean isOnRight() {
			// With a scroll range of 1000 and a width of 400, this counts as the right edge once
			// the offset reaches 580.
			return computeHorizontalScrollOffset() >= computeHorizontalScrollRange() - 
					getMeasuredWidth() - 20;
	    }
		/**
		 * Returning true consumes every event, so the view's own fling and drag never run and all
		 * movement comes from onScrollTouched.
		 */
		@Override public boolean onTouchEvent(MotionEvent ev) {
			onScrollTouched(ev); 
			return true; 
		}
	}
	
	private class CCHScrollV extends ScrollView {
		public CCHScrollV(Context context) { super(context); }
		@Override public boolean onTouchEvent(MotionEvent ev) {
			onScrollTouched(ev); 
			return true; 
		}
	}
	    
	public void setView(View v) {
		container.removeAllViews();
		container.addView(v);
	}
	
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		updateArrows();
	}
	
	public void updateArrows() {
		ArrowL.setVisibility(hsv.isOnLeft() ? View.GONE : View.VISIBLE);
		ArrowR.setVisibility(hsv.isOnRight() ? View.GONE : View.VISIBLE);
	}
	
	int currentX, currentY;
	boolean bScrolling = false;
	/**
	 * Raw screen coordinates are used so that events from both nested scrollers share one frame of
	 * reference. The scroll delta is the previous position minus the new one, so a finger that
	 * moves 30 px left scrolls the content 30 px right.
	 */
	public void onScrollTouched(MotionEvent event) {
		int x, y;
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN: 
			bScrolling = true;
			currentX = (int) event.getRawX();
			currentY = (int) event.getRawY();
			break;
		case MotionEvent.ACTION_UP: bScrolling = false;	break;
		case MotionEvent.ACTION_MOVE: 
			if(bScrolling) { 
				x = (int) event.getRawX(); 
				y = (int) event.getRawY();
				hsv.scrollBy(currentX-x,0);
				vsv.scrollBy(0,currentY-y);
				currentX = x;
				currentY = y;
			} 
			else { 
				bScrolling = true; 
				currentX = (int) event.getRawX();
				currentY = (int) event.getRawY(); 
			}
			break;
		}
		updateArrows();
	}

}
