/*
 * ProgressBar that changes its visibility to GONE and then back to VISIBLE each time it is
 * attached to a window.
 */
package com.ralnozo.android.DDML;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

public class CCHProgressBar extends ProgressBar {
	
	public CCHProgressBar(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
	public CCHProgressBar(Context context, AttributeSet attrs) { super(context, attrs); }
	public CCHProgressBar(Context context) { super(context); }
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Whatever its visibility was before, the bar always ends up VISIBLE after attachment, and
		// it passes through a real visibility change on the way.
		setVisibility(View.GONE);
		setVisibility(View.VISIBLE);
	}
}
