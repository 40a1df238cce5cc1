/*
 * Dimming panel that, every time it is attached to a window, adds a large spinner centered in
 * itself and sets a translucent black background with alpha 170 out of 255. The nested bar class
 * repeats the GONE-then-VISIBLE toggle on attach, so the spinner always ends up shown.
 */
package com.ralnozo.android.DDML;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class CCHProgressPlane extends RelativeLayout {
	
	private Context context;
    public class CCHProgressPlaneBar extends ProgressBar {
        public CCHProgressPlaneBar(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            setVisibility(View.GONE);
            setVisibility(View.VISIBLE);
        }
    }
    
	public CCHProgressPlane(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); Init(context); }
	public CCHProgressPlane(Context context, AttributeSet attrs) { super(context, attrs); Init(context); }
    public CCHProgressPlane(Context context) { super(context); Init(context); }
    
    /**
     * Keeps the context because the spinner is only built later, in onAttachedToWindow.
     */
    public void Init(Context context) { this.context = context; }
    
    @Override protected void onAttachedToWindow() {
	  super.onAttachedToWindow();
	  RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	  lp.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
	  // The third argument is a style attribute, so progressBarStyleLarge selects the large
	  // spinner.
	  ProgressBar pb = new CCHProgressPlaneBar(context, null, android.R.attr.progressBarStyleLarge);
      pb.setLayoutParams(lp); addView(pb, lp);
      setBackgroundColor(Color.argb(170, 0, 0, 0));
	}
}
