/*
 * Horizontal pager that rotates three child views through the roles of previous, current and next
 * page. The children sit PageOffset apart and the view scrolls so the current one shows.
 * onInterceptTouchEvent copies each event, and onTouchEvent turns the copies into a drag. On
 * release, flip starts a Scroller animation that computeScroll advances; when it ends, the ring
 * index rotates, the children are laid out again, and the listener reloads the newly exposed
 * neighbour. A listener must be set before update, flip, computeScroll or Clear are used, and its
 * ReloadPage result decides whether a neighbour page exists.
 */
package com.ralnozo.android.DDML;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;
import android.widget.TextView;

public class CCHSpinView extends ViewGroup {
	public interface SpinPageListener {
		public boolean ReloadPage(View v, int position, int pre_next);
		public void onEnterPage(View v, int position);
		public void onLeavePage(View v, int position);
		public void onClearPage(View v, int position);
		public void lockMenu();
	}	
	SpinPageListener mSpinListener = null;
	
	private Scroller mScroller;
	private boolean bIsScrolling = false;
	/**
	 * mPageIndex is the logical page number, and mCurrentFrame is the child index from 0 to 2 that
	 * shows it. The previous page is child (frame+2)%3 and the next is (frame+1)%3, so frame 1 has
	 * previous 0 and next 2.
	 */
	int mSideIndex = 0, mPageIndex = 1;
	int mCurrentFrame = 1;
	private int PageOffset;
	
	private MotionEvent theEvent;
	float mTouchStartX = 0, mTouchStartY = 0;
	int mDiffX = 0;
	boolean bTouchDragging = false;
     
	private boolean bHasNext, bHasPrev;
	
    public CCHSpinView(Context context, AttributeSet attrs, int defStyle) { super(context,attrs,defStyle); Init(context); }
	public CCHSpinView(Context context, AttributeSet attrs) { super(context, attrs); Init(context); }
    public CCHSpinView(Context context) { super(context); Init(context); }
    
    public void Init(Context context) {
    	// Placeholder children make sure exactly three views exist before setViews supplies the
    	// real pages.
    	for(int i=0; i<3; i++) { TextView tv = new TextView(context); tv.setTextColor(Color.BLACK); tv.setText("TEXTVIEW #" + i); addView(tv,i); }
    	mScroller = new Scroller(context);
    	
    }
    
    public void setSpinPageListener(SpinPageListener sl) {
    	mSpinListener = sl; 
    }
    
    public boolean hasNext() { return bHasNext; }
    public boolean hasPrev() { return bHasPrev; }
    
    @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
   		// Keeps a copy for onTouchEvent, which reads this copy instead of its own argument (the
   		// pages call it with null). The previous copy is recycled. It never intercepts.
   		if (theEvent != null) theEvent.recycle();
   		theEvent = MotionEvent.obtain(ev);
    	return false; 
    }
    
    @Override public boolean onTouchEvent(MotionEvent ev) {
   		// When no page took the touch, the events come here directly and skip the intercept hook.
   		if (ev != null) onInterceptTouchEvent(ev);
   		if(!bIsScrolling) {
   			if (theEvent == null) { return true; }
   			int action = theEvent.getAction();
   			float x = theEvent.getX();
   			float y = theEvent.getY();
   			// The drag is zeroed in any direction that has no page, then shrunk by a dead zone of
   			// width/8. With a width of 800, a drag of +250 becomes 150 and a drag of +60 becomes
   			// 0.
   			mDiffX = (int) (x - mTouchStartX);
   			if(!bHasNext && (mDiffX < 0)) mDiffX = 0;
   			if(!bHasPrev && (mDiffX > 0)) mDiffX = 0;
   			int thresholdmin = getWidth()/8;
   			if(mDiffX > 0) { if(mDiffX < thresholdmin) mDiffX=0; else mDiffX -= thresholdmin; } 
   			else { if(mDiffX > -thresholdmin) mDiffX = 0; else mDiffX += thresholdmin; }
   			if(action == MotionEvent.ACTION_UP) { 
   				if(bTouchDragging) { 
   					Log.d("CCHVP","Stop Drag");
   					// A drag past a quarter of the width flips the page. With a width of 800, 250
   					// flips back to the previous page, -250 flips forward, and 150 snaps back to
   					// the current page.
   					if(mDiffX*4 > getWidth())
   						flip(-1,500); 
   					else if(mDiffX*-4 > getWidth()) 
   						flip(1,500);
   					else if(mDiffX != 0) 
   						flip(0,500); 
   				} 
   				bTouchDragging = false;
   			}
   		   	else if( !bIsScrolling && !bTouchDragging ) {
   		   		mTouchStartX = x;
   		   		mTouchStartY = y;
   		   		bTouchDragging = true;
				Log.d("CCHVP","Start Drag");
   			}
   			else if(action == MotionEvent.ACTION_MOVE) {
   				if(bTouchDragging) {
   					Log.d("CCHVP","Drag");
   					// Dragging right lowers the scroll position below PageOffset, which brings the
   					// previous page, on the left, into view.
   					scrollTo(PageOffset - mDiffX,0);
   				}
   			}
   			return true;
   		}
   		return false;
   }
   
   public void setViews(View[] vlist) { 
   	    removeAllViews();
   	    for(int i=0; i<3; i++) { 
   	    	addView(vlist[i],i); 
   	    } 
   }
   
   public void update(int position) {
   	    View vvPrev = getChildAt((mCurrentFrame+2)%3);
   	    View vvCurr = getChildAt(mCurrentFrame);
   	    View vvNext = getChildAt((mCurrentFrame+1)%3);
	    vvCurr.scrollTo(0,0);
		Log.d("CCHVP","sv Update");
		// The neighbours are reloaded only if the current page loads. Their results set hasPrev
		// and hasNext.
		if(mSpinListener.ReloadPage(vvCurr, position, 0)) {
			bHasPrev = mSpinListener.ReloadPage(vvPrev, position, -1);
		    bHasNext = mSpinListener.ReloadPage(vvNext, position, +1);
		    mPageIndex = position;
		    mSpinListener.onEnterPage(getChildAt(mCurrentFrame), position);
		}
	}
	
	public void flip(int side, int duration) {
		Log.d("CCHVP","sv Flip");
		mSpinListener.lockMenu();
		// Any positive side counts as 1 and any negative side as -1.
		mSideIndex = (side > 0) ? 1 : ((side < 0) ? -1 : 0);
		if(side != 0) {
		   	// The listener is told about leaving and entering pages before the animation starts.
		   	mSpinListener.onLeavePage(getChildAt(mCurrentFrame), mPageIndex);
		   	mSpinListener.onEnterPage(getChildAt((mCurrentFrame+3+side)%3), mPageIndex+side);
		}
		// The animation starts at the current dragged position and ends at PageOffset*(1+side).
		// With PageOffset 810, mDiffX 150 and side -1, it starts at 660, moves by -660 and ends at
		// 0, where the previous page sits.
		mScroller.startScroll(PageOffset - mDiffX, 0, PageOffset * mSideIndex + mDiffX, 0, duration);
		mDiffX = 0;
	  	bIsScrolling = true;
	   	// Called directly so the first animation frame is drawn without waiting for a draw pass.
	   	computeScroll();
   }
   
    @Override public void computeScroll() {
    	if(bIsScrolling) {
    		if (mScroller.computeScrollOffset()) {
    			scrollTo(mScroller.getCurrX(), mScroller.getCurrY()); 
    			postInvalidate();
    		} else if (mScroller.getCurrX() == mScroller.getFinalX()) {
    			mPageIndex += mSideIndex;
    			mCurrentFrame = (mCurrentFrame+3+mSideIndex)%3;
    			if(mSideIndex == 1) {
    				reLayout();
	   				bHasNext = mSpinListener.ReloadPage(getChildAt((mCurrentFrame+1)%3), mPageIndex, 1);
	   				bHasPrev = true;
	   			}
	   			if(mSideIndex == -1) {
    				reLayout();
	   				bHasPrev = mSpinListener.ReloadPage(getChildAt((mCurrentFrame+2)%3), mPageIndex, -1);
	   				bHasNext = true;
		   		}
	  			bIsScrolling = false;
    		}
    	}
    }
    
   public void Clear() {
   	    for(int i=0; i<3; i++) { 
   	    	// The previous, current and next pages are cleared as pages mPageIndex-1 to mPageIndex+1.
   	    	mSpinListener.onClearPage(getChildAt((mCurrentFrame+2+i)%3), mPageIndex+(i-1)); 
   	    } 
   }
    
   @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// Measure all child views
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	// Each of the three children is measured with the parent's own specs, so every page gets
    	// the view's full size.
    	for (int i = 0; i < 3; i++) { 
    		final View child = getChildAt(i); 
    		child.measure(widthMeasureSpec, heightMeasureSpec); 
    	}
   } 
    
   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b) {
   	   // Leaves a 10 px gap between neighbouring pages.
   	   PageOffset = r-l+10;
   	   reLayout();
   }
   
   public void reLayout() {
	   scrollTo(PageOffset,0);
   	   int curr_left = 0;
       for (int i = 0; i < 3; i++) {
   	       // Lays out the previous page at x 0, the current one at PageOffset and the next at
   	       // 2*PageOffset, which matches the scroll to PageOffset just before.
   	       View child = getChildAt((mCurrentFrame+2+i)%3);
   	       int mWidth = child.getMeasuredWidth();
   	       child.layout(curr_left, 0, curr_left + mWidth, child.getMeasuredHeight());
   	       curr_left += PageOffset;
       }       
   }
}
