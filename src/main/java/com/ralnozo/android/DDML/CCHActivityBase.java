/*
 * Base activity for the app's screens. It sends the Back key to the subclass's BackKey and keeps
 * nLevels across recreation through the saved state. In onCreate it restores that count, casts the
 * application to DDMLApp, tracks window focus through the decor view and forwards focus changes to
 * FocusChanged, and creates a Handler on the creating thread.
 */
package com.ralnozo.android.DDML;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

public abstract class CCHActivityBase extends Activity {
	protected Handler handler;
	protected int nLevels = 0;
	protected boolean mHasFocus = false, mRestore = false;
	protected DDMLApp appinst;
	protected View DecorView;
	
	public abstract boolean BackKey();
	protected abstract void FocusChanged(View v, boolean bFocus);
	
	@Override
	public boolean onKeyDown(int KeyCode, KeyEvent event) {
		// The value BackKey returns decides whether the Back press counts as handled.
		if (KeyCode == KeyEvent.KEYCODE_BACK) { return BackKey(); }
		else { 	return super.onKeyDown(KeyCode, event); }
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data); }
	
	@Override
	protected void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
	    outstate.putInt("nLevels", nLevels);
	}
	
	/**
	 * mRestore becomes true only when a saved bundle exists. If the key is missing, nLevels falls
	 * back to 0.
	 */
	protected void onLoadInstanceState(Bundle savedInstanceState) {
		if(savedInstanceState != null) {
			nLevels = savedInstanceState.getInt("nLevels", 0);
			mRestore = true;
		}	
	}
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onLoadInstanceState(savedInstanceState);
		// The cast throws ClassCastException if the application object is not a DDMLApp.
		appinst = (DDMLApp) getApplication();
		DecorView = getWindow().getDecorView();
		DecorView.setFocusableInTouchMode(false);
		DecorView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override public void onFocusChange(View v, boolean hasFocus) {
				mHasFocus = hasFocus;
				FocusChanged(v, hasFocus);
			} 
		});
		handler = new Handler();
	}
}
