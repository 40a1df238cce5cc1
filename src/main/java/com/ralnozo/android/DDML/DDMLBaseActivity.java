/*
 * Hosts the app's two screens in one ActivityGroup: a camera activity started through the
 * LocalActivityManager inside the camera frame, and a DDMLResultView inside the result frame,
 * switched by showCamera and showResult. onCreate shows a splash and then runs doInit, which
 * builds the result view and either restores saved result data or starts the camera. showResult
 * starts a worker thread running doGetXml, which fetches XML through the application object and
 * posts doShowResult back to the main thread. The three share mContentId, mPage, mbFromHist and
 * mXmlData through fields.
 */
package com.ralnozo.android.DDML;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

public class DDMLBaseActivity extends ActivityGroup {
	public int iScreenWidth, iScreenHeight;
	public boolean bLPI = false;
	public String szLang="";
    /** method:onKeyDown
     * @param keyCode is given by system.
     * @param event is given by system.
     * @return Boolean - [true] if key is used, [false] if not.
     * Handles onKeyDown
     *       Process of [Back]-Key
     */
	@Override
    public boolean onKeyDown ( int keyCode, KeyEvent event ) {
		boolean bReturn = true;
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes the photo popup, then leaves the open page; the default handling
			// runs only when no page is shown (nCurPage is -1).
			if ((mResultView!=null)&&(mResultView.nCurPage!=-1))
			{
				if (mResultView.getPhotoPopupShown())
					mResultView.hidePhotosPopup();
				else
					mResultView.setPage(-1);
			}
			else
				bReturn = super.onKeyDown(keyCode,event);
		}
		else bReturn = super.onKeyDown(keyCode,event);

        return bReturn; 
    }
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Result data is saved only while the result frame is showing; otherwise -1 and null make
		// doInit start with the camera.
		if ((mResultFrame!=null) && (mResultFrame.getVisibility()==View.VISIBLE))
		{
			outState.putInt("CurPage",mResultView.getCurPage());
			outState.putInt("ContentId",mResultView.getContentId());
			outState.putSerializable("mXmlData", mXmlData);
		}
		else 
		{
			outState.putInt("CurPage",-1);
			outState.putInt("ContentId",-1);
			outState.putSerializable("mXmlData", null);
		}
	}

	private DDMLApp appinst;
	private Handler handler;
	private View DecorView;
	private View mProgress,mProgressSpin;
	private View mSplashFrame;
	private ViewGroup mCameraFrame,mResultFrame;
	private DDMLResultView mResultView;
	private LocalActivityManager lam;
	private ViewGroup mLayout;
	Bundle savedState;

	/** on Create
	 * 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Registered before anything fetches XML, because HttpGetXml reads szLang through this
		// activity.
		this.appinst = (DDMLApp) this.getApplication();
		appinst.setBaseActivity(this);

		//set lang for xml
		szLang = appinst.getResources().getString(R.string.szlang);
		
		//initialize screensize and LPI
		iScreenHeight = (int)(getWindow().getWindowManager().getDefaultDisplay().getHeight()/getResources().getDisplayMetrics().density);
		// Both sizes are in density-independent units: 480 pixels at density 1.5 give 320.
		// Densities below 1.5, such as 1.0, set bLPI.
		iScreenWidth = (int)(getWindow().getWindowManager().getDefaultDisplay().getWidth()/getResources().getDisplayMetrics().density);
		bLPI = (getResources().getDisplayMetrics().density<1.5);
		Log.d("CCH",iScreenWidth+","+iScreenHeight);

		super.onCreate(savedInstanceState);

        appinst = (DDMLApp) getApplication(); 
        handler = new Handler();
        lam = getLocalActivityManager();
        
		DecorView = this.getWindow().getDecorView();
		
		DecorView.setFocusableInTouchMode(false);
        // set onfocus for DecorView
		DecorView.setOnFocusChangeListener(this.onfocus);

		mLayout = (ViewGroup) View.inflate(this, R.layout.main, null);
		setContentView(mLayout);

		mProgress = findViewById(R.id.Progress);
		mProgressSpin = findViewById(R.id.ProgressSpin);
		mProgress.setVisibility(View.INVISIBLE);
		mProgressSpin.setVisibility(View.INVISIBLE);

		String szVer = "";
		try {
			szVer = getPackageManager().getPackageInfo(getPackageName(),0).versionName;
			szVer = "v"+szVer;
		} catch (Exception e) {
			e.printStackTrace();
		}
		((TextView)findViewById(R.id.VersionTxt)).setText(szVer);

		mSplashFrame = findViewById(R.id.SplashFrame);

		savedState = savedInstanceState;
		// A fresh start keeps the splash up for one second before doInit; a restore hides it and
		// runs doInit as soon as the queue allows.
		if (savedState == null)	
		{
			//first time: shows splash
			mSplashFrame.setVisibility(View.VISIBLE);
			handler.postDelayed(doInit,1000);
		}
		else
		{
			//resumed: hides splash
			mSplashFrame.setVisibility(View.INVISIBLE);
			handler.post(doInit);
		}
	}
	
	private Runnable doInit = new Runnable(){
		public void run(){
			findViewById(R.id.VersionTxt).setVisibility(View.INVISIBLE);
			mSplashFrame.setVisibility(View.INVISIBLE);

			mCameraFrame = (ViewGroup)mLayout.findViewById(R.id.CameraFrame);
			// The result view is created only here; Setup hands it this activity.
			mResultView = (DDMLResultView) View.inflate(DDMLBaseActivity.this, R.layout.ddmlresultview, null);
			mResultFrame = (ViewGroup)mLayout.findViewById(R.id.ResultFrame);
			mResultFrame.addView(mResultView);
			mResultView.Setup(DDMLBaseActivity.this);
			mResultFrame.setVisibility(View.INVISIBLE);

			//debug panel
			View.OnClickListener onDebug = new View.OnClickListener(){
				public void onClick(View v) 
				{
					// Debug buttons are wired the same way in both frames: A clears the history, B
					// loads content id 25 as if just detected, C opens a video in an external
					// viewer.
					switch (v.getId())
					{
					case R.id.DebugA:
						appinst.clearHistoryList();
						break;
					case R.id.DebugB:
						showResult(25,false,0);
						break;
					case R.id.DebugC:
			            Intent tostart = new Intent(Intent.ACTION_VIEW);

			            tostart.setDataAndType(Uri.parse("http://video.example/iphone/uploaded_files/20110228_151028AAA.mp4"),"video/*");
			            startActivity(tostart);
						break;
					}
				}
			};
			ViewGroup mDebugH = (ViewGroup) View.inflate(DDMLBaseActivity.this, R.layout.debugpanelh, null);
			mDebugH.findViewById(R.id.DebugA).setOnClickListener(onDebug);
			mDebugH.findViewById(R.id.DebugB).setOnClickListener(onDebug);
			mDebugH.findViewById(R.id.DebugC).setOnClickListener(onDebug);
			mCameraFrame.addView(mDebugH);

			//debug
			ViewGroup mDebugV = (ViewGroup) View.inflate(DDMLBaseActivity.this, R.layout.debugpanelv, null);
			mDebugV.findViewById(R.id.DebugA).setOnClickListener(onDebug);
			mDebugV.findViewById(R.id.DebugB).setOnClickListener(onDebug);
			mDebugV.findViewById(R.id.DebugC).setOnClickListener(onDebug);
			mResultFrame.addView(mDebugV);
			//debug end

			if (savedState!=null)
			{
				//resuming from memory
				mXmlData = (HashMap<String, Object>) savedState.getSerializable("mXmlData");
				// On restore the result frame shows the saved page; if setContent rejects the
				// data, control falls through to the camera.
				if (mXmlData!=null)
				{
					int nPage = savedState.getInt("CurPage",0);
					if (mCameraView!=null)
						mCameraView.getOnFocusChangeListener().onFocusChange(null,false);
					mCameraFrame.setVisibility(View.INVISIBLE);
					mResultFrame.setVisibility(View.VISIBLE);
					if (mResultView.setContent(mXmlData,nPage))
						return;
				}
			}
			showCamera();
		}
	};

	private Runnable doGetXml = new Runnable()
	{
		@Override
		public void run() 
		{
			String szUrlXml;
			szUrlXml = appinst.getString(R.string.ddmlxml);
			// Runs on the worker thread and may store null; posting through the handler moves the
			// display work back to the main thread.
			mXmlData = appinst.HttpGetXml(szUrlXml,mContentId);
			handler.post(doShowResult);
		}
	};

	private Runnable doShowResult = new Runnable()
	{
		@Override
		public void run() 
		{
			if (mResultView.setContent(mXmlData,mPage))
			{
				mProgress.setVisibility(View.INVISIBLE);
				// History is updated only for content reached from the camera, not for content
				// opened from the history.
				if (!mbFromHist)
					mResultView.UpdateHistoryList();
				return;
			}
			//error dialogue
			mProgressSpin.setVisibility(View.INVISIBLE);
			// If building or showing the dialog throws, the same fallback runs at once: content
			// opened from the history goes to showResult(-1,true,3), anything else back to the
			// camera.
			try {
				new AlertDialog.Builder(DDMLBaseActivity.this)
				.setTitle(appinst.getResources().getString(R.string.errordlgtitle))
				.setMessage(appinst.getResources().getString(R.string.errordlgmsg))
				.setCancelable(false)
				.setPositiveButton(appinst.getResources().getString(R.string.errordlgback), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialoginterface, int i) {
						if (mbFromHist)
						{
							showResult(-1,true,3);//return error..
							mProgress.setVisibility(View.INVISIBLE);
						}
						else
							showCamera();
					}
				}).show();
			} catch (Exception e) {
				if (mbFromHist)
				{
					showResult(-1,true,3);//return error..
					mProgress.setVisibility(View.INVISIBLE);
				}
				else showCamera();
			}
		}
	};

	public View.OnFocusChangeListener onfocus = new View.OnFocusChangeListener(){
		public void onFocusChange (View v,boolean hasFocus)
		{
		}
	};

	/** Show Camera
	 * 
	 */
	private View mCameraView = null;
	public void showCamera()
	{
		//show progress
		mProgress.setVisibility(View.VISIBLE);
		mProgressSpin.setVisibility(View.INVISIBLE);

		//data
		mXmlData = null;

		// Once mXmlData is null, a state saved from here on carries no result. The frame switch
		// and camera start are posted, so they run after the current callback; the activity is
		// started under the id "Camera", its window's decor view goes into the camera frame, and
		// that view's focus listener is told it has focus.
		handler.post( new Runnable(){
			public void run() {
				mCameraFrame.setVisibility(View.VISIBLE);
				mResultFrame.setVisibility(View.INVISIBLE);

				mCameraView = lam.startActivity("Camera", new Intent(DDMLBaseActivity.this, DDMLCameraActivity.class)).getDecorView();
				mCameraFrame.addView(mCameraView);
				mCameraView.getOnFocusChangeListener().onFocusChange(null,true);
			}
		});
	}
	public	void	hideProgress()
	{
		mProgress.setVisibility(View.INVISIBLE);
	}

	/** show Result
	 * 
	 */
	int mContentId = -1;
	int mPage = -1;
	boolean mbFromHist = false;
	HashMap<String, Object> mXmlData = null;

	/**
	 * nDetId -100 shows a camera error dialog that closes the activity, -1 clears the view and
	 * shows page 3 with no data, and any other value is fetched as a content id and opened at
	 * nPage.
	 */
	public	void	showResult (int nDetId,boolean bFromHist,int nPage)
	{
		mbFromHist = bFromHist;

		//remove camera from screen
		if (mCameraView!=null)
		{
			// The camera view is told it lost focus before its activity is removed, and
			// mCameraView is cleared so later calls skip this block.
			mCameraView.getOnFocusChangeListener().onFocusChange(null,false);
			mCameraFrame.removeAllViews();
			lam.removeAllActivities();
			mCameraView = null;
		}
		
		mCameraFrame.setVisibility(View.INVISIBLE);
		// The result frame appears through the handler after the current callback, while the
		// camera frame hides at once.
		handler.post(new Runnable(){
			public	void	run(){
				mResultFrame.setVisibility(View.VISIBLE);
			}
		});

		if (nDetId==-100)
		{
			new AlertDialog.Builder(DDMLBaseActivity.this)
			.setTitle(appinst.getResources().getString(R.string.errordlgtitle))
			.setMessage(appinst.getResources().getString(R.string.errordlgcamera))
			.setCancelable(false)
			.setPositiveButton(appinst.getResources().getString(R.string.errordlgback), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialoginterface, int i) {
					finish();
				}
			}).show();
		}
		else
		{
			mResultView.clearContent();
			mProgress.setVisibility(View.VISIBLE);
			mProgressSpin.setVisibility(View.VISIBLE);
			if (nDetId==-1)
				mResultView.setContent(null, 3);
			else  
			{
				// Kept in fields because doGetXml and doShowResult read them later; a second call
				// before the first fetch finishes overwrites them.
				mContentId = nDetId;
				mPage = nPage;
				new Thread(doGetXml).start();
			}
		}
	}
}
