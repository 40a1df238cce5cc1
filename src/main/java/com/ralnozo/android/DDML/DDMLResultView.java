/*
 * Drives the result screen for one piece of content: a top bar with titles and a share menu, a
 * bottom bar of five buttons, four stacked pages (main web page, photo grid, video web page,
 * history list) and a full-screen photo viewer. Setup must run first; it looks up the inflated
 * views, builds the four pages and the popup, and loads the saved history. setContent takes a map
 * of parsed content fields, fills the shared string and array fields, and starts background
 * downloads whose results come back through the Handler. It then calls setPage to show one page.
 * clearContent resets the same fields and views, and setPage(-1) uses it before returning to the
 * camera.
 */
package com.ralnozo.android.DDML;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class DDMLResultView extends FrameLayout {
	//------------res parent assets------------
	//------------parent------------
	private DDMLBaseActivity appBase;
	private DDMLApp appinst;
	//------------top bar------------
	private ViewGroup mFrameTopBar;
	private TextView mResultTitleC, mResultTitleE, mResultTitle;
	private View mResultShare;
	//------------bottom bar------------
	private ViewGroup mFrameBottomBar;
	/**
	 * Bottom-bar buttons: indices 0 to 3 match the page indices used by setPage (main, photos,
	 * videos, history), and index 4 is the camera button, which maps to page -1.
	 */
	private View mResultButtons[] = new View[5];
	//------------content buttonpage------------
	private ViewGroup mFrameContent;
	/**
	 * The four stacked pages, indexed like the buttons: 0 and 2 are web views, 1 is a 2D scroll
	 * holding the photo grid, and 3 is the history list; setPage makes only the current one
	 * visible.
	 */
	private ViewGroup mResultContents[] = new ViewGroup[4];
	//------------photo tab------------
	private ViewGroup mResultPhotosThumb[] = new ViewGroup[8];
	//------------popup ------------
	private ViewGroup mFramePhotosPopup;
	private TextView mPhotosTitleC,mPhotosTitleE;
	private CCHSpinView mFramePhotosPopupSpin;
	private TextView mPhotosPopupTitle,mPhotosPopupDescription;
	private ListView mHistoryList;
	//------------res new assets------------
	private Handler handler = new Handler();
	/**
	 * Share texts and image come from setContent; szShareImageLocal is the path of the downloaded
	 * copy of szShareImage and is written from a worker thread.
	 */
	private String szShareText1,szShareText2,szShareImage,szShareImageLocal; 	
	/**
	 * Filled by the worker thread in setContent and read on the UI thread through handler; a slot
	 * stays null if its download failed or its file name is empty.
	 */
	private Bitmap PhotosThumb[] = new Bitmap[8];
	private String szPhotosThumbUrl;
	/**
	 * Only the first nPhotos entries are set from content; the rest hold empty strings.
	 */
	private String PhotosFName[] = new String[8];
	private String PhotosTitle[] = new String[8];
	private boolean bPhotoPopupShown = false;
	private DDMLShare mShare = new DDMLShare();
	/**
	 * Number of filled photo slots, from 0 to 8; it bounds the thumbnail loops, the popup counter
	 * and the neighbour check in ReloadPage.
	 */
	private int nPhotos;
	private String szImageUrl;
	//------------res new assets------------

	//------------content assets------------
	public int nCurPage = -1;
	private int nContentId = -1;
	private String szTitleC = "",szTitleE = "";
	private String szMainUrl = "";
	/**
	 * Default background, restored by clearContent, used when content has no bgcolor, and always
	 * used on the history page.
	 */
	private final String KColorBg = "#2D3C3F";
	private String szColorBg = KColorBg;
	private String szVideoUrl,szVideoFName;
	/**
	 * History index chosen by the last long click, kept in a field so the dialog button callbacks,
	 * which run later, can read it.
	 */
	int onHistoryItemDelEntryId;

	//------------create----------------------------
	public DDMLResultView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
	public DDMLResultView(Context context, AttributeSet attrs) { super(context, attrs); }
	public DDMLResultView(Context context) { super(context); }
	public boolean getPhotoPopupShown() { return bPhotoPopupShown; }
	public int getCurPage() { return nCurPage; }
	public int getContentId() { return nContentId; }
	//------------create----------------------------

	//------------Setup-------------------------------
	public void Setup(DDMLBaseActivity parent){
		//------------makup------------
		appBase = parent;
		appinst = (DDMLApp)parent.getApplication();
		
		//------------top bar------------
		
		mFrameTopBar = (ViewGroup) findViewById(R.id.ResultBarTop);
		mResultTitleC = (TextView) mFrameTopBar.findViewById(R.id.TitleC);
		mResultTitleE = (TextView) mFrameTopBar.findViewById(R.id.TitleE);
		mResultTitle = (TextView) mFrameTopBar.findViewById(R.id.Title);
		mResultShare = mFrameTopBar.findViewById(R.id.ButtonShare);
		mResultShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				// The dialog passes each item's array index as which, so the order here must match
				// the switch below.
				CharSequence items[] = new CharSequence[] {"Facebook","Twitter","Weibo","Email","Cancel"};
				AlertDialog.Builder builder = new AlertDialog.Builder(appBase);
				builder.setTitle("Share");
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {						
						Log.d("CCHDB","AA: "+which);
						switch(which){
						case 0: mShare.FacebookShare(appBase,szShareText1,szShareText2,szShareImage); break;
						// Twitter, Weibo and Email need the local image file, so they run only
						// once the download started in setContent has stored a non-empty path;
						// Facebook uses the remote image URL instead.
						case 1: if (!szShareImageLocal.equals("")) 
							mShare.TwitterShare(appBase,szShareText1+" "+szShareText2,szShareImageLocal); break;
						case 2: if (!szShareImageLocal.equals("")) 
							mShare.SinaShare(appBase,szShareText1+" "+szShareText2,szShareImageLocal); break;
						case 3: if (!szShareImageLocal.equals("")) 
							mShare.emailShare(appBase,szShareText1,szShareText2,szShareImageLocal); break;
						case 4: break;
						}
					}
					
				});	
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		
		//------------bottom bar------------
		mFrameBottomBar = (ViewGroup) findViewById(R.id.ResultBarBottom);
		mResultButtons[4] = mFrameBottomBar.findViewById(R.id.ResultButtonCamera);
		mResultButtons[0] = mFrameBottomBar.findViewById(R.id.ResultButtonMain);
		mResultButtons[1] = mFrameBottomBar.findViewById(R.id.ResultButtonPhotos);
		mResultButtons[2] = mFrameBottomBar.findViewById(R.id.ResultButtonVideos);
		mResultButtons[3] = mFrameBottomBar.findViewById(R.id.ResultButtonHistory);
		// All five buttons share one listener, which tells them apart by view id.
		int i; for (i = 0; i < 5; i++) mResultButtons[i].setOnClickListener(onPageButton);
		//------------content page------------
		mFrameContent = (ViewGroup) findViewById(R.id.ResultContent);
		mResultContents[0] = (ViewGroup) ViewGroup.inflate(parent, R.layout.cchwebview, null);
		// The photo grid is wrapped in a 2D scroll view that fills the content frame.
		CCH2DScroll c2s = new CCH2DScroll(parent);
		c2s.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		ViewGroup vPhoto = (ViewGroup) ViewGroup.inflate(parent, R.layout.resultphotos, null);
		c2s.setView(vPhoto);
		mResultContents[1] = c2s;
		mResultContents[2] = (ViewGroup) ViewGroup.inflate(parent, R.layout.cchwebview, null);
		mResultContents[3] = new DDMLHistoryListView(parent);		
			((DDMLHistoryListView)mResultContents[3]).setAppinst(appinst);
		// Pages are added in index order and start invisible; setPage later shows one at a time.
		for (i = 0; i < 4; i++) {
			mResultContents[i].setVisibility(View.INVISIBLE);
			mFrameContent.addView(mResultContents[i]);
		}
		((CCHWebView)mResultContents[0]).Setup(true);
		
		//------------cycle------------
		for (i = 0; i < 4; i++) { mResultContents[i].setVisibility(View.INVISIBLE); }
		//------------photos------------
		mResultPhotosThumb[0] = (ViewGroup)mResultContents[1].findViewById(R.id.ResultPhotosThumb0);
		mResultPhotosThumb[1] = (ViewGroup)mResultContents[1].findViewById(R.id.ResultPhotosThumb1);
		mResultPhotosThumb[2] = (ViewGroup)mResultContents[1].findViewById(R.id.ResultPhotosThumb2);
		mResultPhotosThumb[3] = (ViewGroup)mResultContents[1].findViewById(R.id.ResultPhotosThumb3);
		mResultPhotosThumb[4] = (ViewGroup)mResultContents[1].findViewById(R.id.ResultPhotosThumb4);
		mResultPhotosThumb[5] = (ViewGroup)mResultContents[1].findViewById(R.id.ResultPhotosThumb5);
		mResultPhotosThumb[6] = (ViewGroup)mResultContents[1].findViewById(R.id.ResultPhotosThumb6);
		mResultPhotosThumb[7] = (ViewGroup)mResultContents[1].findViewById(R.id.ResultPhotosThumb7);
		// Every thumbnail slot and caption is emptied so nothing shows before content arrives.
		for (i = 0; i < 8; i++) {
			((FrameLayout)mResultPhotosThumb[i].findViewById(R.id.Thumb)).removeAllViews();
			((TextView)mResultPhotosThumb[i].findViewById(R.id.Title)).setText("");
			mResultPhotosThumb[i].setOnClickListener(onPhotosButton);
		}
		//------------photos popup------------
		mFramePhotosPopup = (ViewGroup) ViewGroup.inflate(parent, R.layout.resultphotospopup, null);
		((ViewGroup)findViewById(R.id.ResultPhotosPopup)).addView(mFramePhotosPopup);
		mFramePhotosPopup.findViewById(R.id.ResultButtonPhotosBack).setOnClickListener(onPhotosButton);
		// The viewer recycles three zoomable web views; the spin listener loads the photo for each
		// one as the user pages through.
		mFramePhotosPopupSpin = new CCHSpinView(parent);
		CCHWebViewP wvs[] = new CCHWebViewP[3];
		for (i = 0; i < 3; i++) {
			wvs[i] = new CCHWebViewP(parent);
			wvs[i].setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
			wvs[i].setZoomable(true);
		}
		mFramePhotosPopupSpin.setViews(wvs);		
		mFramePhotosPopupSpin.setSpinPageListener(onPopupSpin);
		((ViewGroup)mFramePhotosPopup.findViewById(R.id.ResultButtonPhotosFrame)).addView(mFramePhotosPopupSpin,
				new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		mPhotosTitleC = (TextView)mFramePhotosPopup.findViewById(R.id.TitleC);
		mPhotosTitleE = (TextView)mFramePhotosPopup.findViewById(R.id.TitleE);		
		mFramePhotosPopup.setVisibility(View.INVISIBLE);
		mPhotosPopupTitle = (TextView)mFramePhotosPopup.findViewById(R.id.PhotosPopupTitle);
		mPhotosPopupDescription = (TextView)mFramePhotosPopup.findViewById(R.id.PhotosPopupDescription);
		//------------videos------------
		((CCHWebView)mResultContents[2]).Setup(true);
		//------------history------------
		appinst.loadHistoryFile();
		((DDMLHistoryListView)mResultContents[3]).setArray(appinst.getHistoryList());
		((DDMLHistoryListView)mResultContents[3]).redrawArrays();
	}
	//------------Setup-------------------------------

	//------------clearContent-------------------------------
	public void clearContent() {
		// Resets all content state to an empty result: ids and page to -1, strings to empty, both
		// web views and the popup cleared, photo slots emptied.
		nContentId = -1;
		nCurPage = -1;
		szTitleC = ""; szTitleE = "";
		szMainUrl = "";
		((CCHWebView)mResultContents[0]).Clear();
		((CCHWebView)mResultContents[2]).Clear();
		mFramePhotosPopupSpin.Clear();
		int i;
		szImageUrl = "";
		szPhotosThumbUrl = "";
		for (i = 0; i < 8; i++) {PhotosFName[i] = "";PhotosTitle[i] = "";}
		nPhotos = 0;
		bPhotoPopupShown = false;
		szVideoUrl = "";
		szVideoFName = "";
		mResultTitle.setText("");
		mResultTitleC.setText("");
		mResultTitleE.setText("");
		if (nCurPage >= 0) {
			mResultButtons[nCurPage].setSelected(false);
			mResultContents[nCurPage].setVisibility(View.INVISIBLE);
		}
		// Only main, photos and videos are disabled; the history button and the camera button stay
		// usable without content.
		for (i = 0; i < 3; i++) mResultButtons[i].setEnabled(false);
		for (i = 0; i < 4; i++) {
			mResultContents[i].setVisibility(View.INVISIBLE);
			mResultButtons[i].setSelected(false);
		}
		//------------photos------------
		for (i = 0; i < 8; i++) {
			PhotosThumb[i] = null;
			((FrameLayout)mResultPhotosThumb[i].findViewById(R.id.Thumb)).removeAllViews();
			((TextView)mResultPhotosThumb[i].findViewById(R.id.Title)).setText("");
			mResultPhotosThumb[i].setVisibility(View.VISIBLE);
			mResultPhotosThumb[i].setEnabled(false);
		}
		szShareText1 = "";
		szShareText2 = "";
		szShareImage = "";
		szShareImageLocal = "";
		// The share button stays hidden until setPage shows a content page.
		mResultShare.setVisibility(View.GONE);
		szColorBg = KColorBg;
		mFrameContent.setBackgroundColor(Color.parseColor(KColorBg));
	}
	//------------clearContent-------------------------------

	//------------setContent-------------------------------
	@SuppressWarnings("unchecked")
	public boolean setContent(final HashMap<String, Object> hXmlData,int nPage) {
		// Returns false only when hXmlData is null and nPage is not 3; a null map with page 3
		// still opens the history page, with nContentId set to -1.
		appBase.hideProgress();
		if (hXmlData != null) {
			szTitleC = "";
			szTitleE = "";
			szMainUrl = "";
			int i;
			szImageUrl = "";
			szPhotosThumbUrl = "";
			for (i = 0; i < 8; i++) {PhotosFName[i] = "";PhotosTitle[i] = "";PhotosThumb[i] = null;}
			nPhotos = 0;
			szVideoUrl = "";
			szVideoFName = "";
			String szTmp;
			// The map must hold an Integer under xmlid; unboxing a missing value throws
			// NullPointerException.
			nContentId = (Integer)hXmlData.get("xmlid");
			szTmp = (String)hXmlData.get("titlesc"); if (szTmp != null) szTitleC = szTmp;
			szTmp = (String)hXmlData.get("titleen"); if (szTmp != null) szTitleE = szTmp;
			szTmp = (String)hXmlData.get("main"); if (szTmp != null) szMainUrl = szTmp;
			Log.d("CCHDB","Main:"+szTmp);
			szTmp = (String)hXmlData.get("sharetext1");if (szTmp != null) szShareText1 = szTmp;
			szTmp = (String)hXmlData.get("sharetext2");if (szTmp != null) szShareText2 = szTmp;
			// A missing bgcolor falls back to the default; a present value must be in a format
			// Color.parseColor accepts, or it throws IllegalArgumentException.
			szTmp = (String)hXmlData.get("bgcolor");if (szTmp != null) szColorBg = szTmp;else szColorBg = KColorBg;
			mFrameContent.setBackgroundColor(Color.parseColor(szColorBg));
			szTmp = (String)hXmlData.get("shareimage");
			if (szTmp != null) {
				szShareImage = szTmp;
				Log.d("CCHDB",szShareImage);
				// Downloaded off the UI thread. The local name keeps the URL's extension from its
				// last '.', so a URL ending in pic.png is saved as share.png; the URL must contain
				// a '.' for substring to succeed.
				new Thread(new Runnable(){
					public void run(){
						String szType = szShareImage.substring(szShareImage.lastIndexOf('.'));
						szShareImageLocal = appinst.getRemoteFile(szShareImage,"share"+szType);
						Log.d("CCHDB","=="+szShareImageLocal);
					}
				}).start();
			}
			// Caches the history thumbnail as history plus the content id, e.g. history42.jpg for
			// id 42; null, empty and the literal string null are skipped.
			new Thread(new Runnable(){
				public void run(){
					String szHFName;
					szHFName = (String)hXmlData.get("historyimage");
					if (szHFName != null && !szHFName.equals("")&& !szHFName.equals("null")) {
						appinst.getRemoteFilePrivate(szHFName,"history"+nContentId+".jpg");
					}
				}
			}).start();
			szTmp = (String)hXmlData.get("photolink");
			if (szTmp != null) szImageUrl = szTmp;
			szTmp = (String)hXmlData.get("photothumbnaillink");
			if (szTmp != null) szPhotosThumbUrl = szTmp;
			ArrayList<HashMap<String, Object>> hlTmp;
			hlTmp = (ArrayList<HashMap<String, Object>>)hXmlData.get("photo");
			// The photos button is enabled whenever a photo list is present, even an empty one.
			if (hlTmp != null) {
				// Only the first eight photos have slots and thumbnails.
				nPhotos = Math.min(hlTmp.size(), 8);
				for (i = 0; i < nPhotos; i++) {
					HashMap<String, Object> item = hlTmp.get(i);
					szTmp = (String)item.get("pimage");
					if (szTmp != null) PhotosFName[i] = szTmp;
					szTmp = (String)item.get("pcaption");
					if (szTmp != null)  PhotosTitle[i] = szTmp;
					 ((TextView)mResultPhotosThumb[i].findViewById(R.id.Title)).setText(PhotosTitle[i]);
					if(appBase.bLPI) ((TextView)mResultPhotosThumb[i].findViewById(R.id.Title)).setTextSize(14);
				}
				// Thumbnails are fetched off the UI thread as thumbnail URL plus file name, and a
				// failed fetch leaves the slot null. View changes are then posted through handler
				// so they run on the thread that created this view.
				new Thread(new Runnable(){
					public void run(){
						if (!szPhotosThumbUrl.equals("") ) {
							for (int i = 0; i < nPhotos; i++) {
								try {
									if (!PhotosFName[i].equals(""))PhotosThumb[i] = appinst.getRemoteImage(szPhotosThumbUrl + PhotosFName[i]);
								} catch (IOException e) {
									PhotosThumb[i] = null;
									e.printStackTrace();
								}
							}
						}	
						handler.post(new Runnable(){
							public void run(){
								ImageView iv;
								for (int i = 0; i < nPhotos; i++) {
									// A slot with a bitmap gets a fresh ImageView and becomes
									// clickable; a slot without one is disabled. Slots at or past
									// nPhotos are left as they were.
									if (PhotosThumb[i] != null) {
										((FrameLayout)mResultPhotosThumb[i].findViewById(R.id.Thumb)).removeAllViews();
											iv = new ImageView(appBase);
											iv.setImageBitmap(PhotosThumb[i]);
											((FrameLayout)mResultPhotosThumb[i].findViewById(R.id.Thumb)).addView(iv);
											mResultPhotosThumb[i].setEnabled(true);
									} else {
										mResultPhotosThumb[i].setEnabled(false);
									}
									mResultPhotosThumb[i].setVisibility(View.VISIBLE);
								}
							}
						});		
					}
				}).start();
				mResultButtons[1].setEnabled(true);
			}
			szTmp = (String)hXmlData.get("videolink");
			if (szTmp != null) szVideoUrl = szTmp;
			HashMap<String, Object> hmTmp = (HashMap<String, Object>)hXmlData.get("video");
			// vlink inside the video map overrides the top-level videolink; the video page is
			// loaded and enabled only when that map exists.
			if(hmTmp!=null){
				szTmp = (String)hmTmp.get("vlink"); if (szTmp != null) szVideoUrl = szTmp;
				if(appBase.bLPI) ((CCHWebView)mResultContents[2]).loadUrl(szVideoUrl+"?isAndroid=1&ldpi=1", null);
				else ((CCHWebView)mResultContents[2]).loadUrl(szVideoUrl+"?isAndroid=1", null);
				mResultButtons[2].setEnabled(true);
			}
			mPhotosTitleC.setText(szTitleC);
			mPhotosTitleE.setText(szTitleE);
			
			mResultTitle.setText(szTitleC+"\n"+szTitleE);
			// Query flags are appended, e.g. page.html becomes page.html?isAndroid=1, or
			// page.html?isAndroid=1&ldpi=1 when bLPI is set.
			szMainUrl += "?isAndroid=1";
			if(appBase.bLPI) szMainUrl += "&ldpi=1";
			((CCHWebView)mResultContents[0]).loadUrl(szMainUrl, null);
			
			Log.d("CCHDB","WVLoad:"+szMainUrl);
			mResultButtons[0].setEnabled(true);
		} else {
			nContentId = -1;
			if (nPage != 3) return false;
		}
		setPage(nPage);
		return true;
	}
	//------------setContent-------------------------------

	//------------setPage-------------------------------
	public void setPage(int nPage) {
		// Page -1 resets the view and returns to the camera; pages 0 to 3 switch only when
		// different from the current one; any other value does nothing.
		if (nPage == -1) {clearContent();
			appBase.showCamera();
		}else if (nCurPage != nPage && nPage >= 0 && nPage <= 3) {
			int i;
			// Every page is hidden and scrolled to the top before the chosen one is shown.
			for (i = 0; i < 4; i++) {
				mResultButtons[i].setSelected(false);
				mResultContents[i].setVisibility(View.INVISIBLE);
				mResultContents[i].scrollTo(0, 0);
			}
			mResultButtons[nPage].setSelected(true);
			mResultContents[nPage].setVisibility(View.VISIBLE);
			nCurPage = nPage;
			// The history page has its own title, no share button and the default background.
			if (nPage == 3){
				mResultTitle.setText("History");
				mResultContents[nPage].scrollTo(0, 0);
				mResultContents[nPage].invalidate();
				mResultShare.setVisibility(View.GONE);
				mFrameContent.setBackgroundColor(Color.parseColor(KColorBg));
			}else{
				// Titles are cut for the bar: a Chinese title over 8 characters keeps 8 plus ...,
				// an English one over 16 keeps 16 plus ..., so a 20-character English title shows
				// 16 characters and .... The content's background colour is restored.
				mResultTitle.setText((szTitleC.length()>8?szTitleC.substring(0, 8)+"...":szTitleC)+"\n"+(szTitleE.length()>16?szTitleE.substring(0, 16)+"...":szTitleE));
				mResultShare.setVisibility(View.VISIBLE);
				mFrameContent.setBackgroundColor(Color.parseColor(szColorBg));
			}
		}else return;
	}

	/**
	 * Clears the spin view's pages as well as hiding the viewer, and resets the flag read by
	 * getPhotoPopupShown.
	 */
	public void hidePhotosPopup() {
		mFramePhotosPopup.setVisibility(View.INVISIBLE);
		mFramePhotosPopupSpin.Clear();
		bPhotoPopupShown = false;
	}
	/**
	 * The spin view is moved to photo i before the popup becomes visible.
	 */
	private void showPhotosPopup(int i) {
		mFramePhotosPopupSpin.update(i);
		mFramePhotosPopup.setVisibility(View.VISIBLE);
		bPhotoPopupShown = true;
	}
	//------------setPage-------------------------------

	//------------UpdateHistoryList-------------------------------
	public void UpdateHistoryList() {
		
		// Nothing is recorded while both titles are empty, as after clearContent.
		if (szTitleC.equals("") && szTitleE.equals(""))
			return;
		// Time stamps use hour:minute, day, short English month and year in UTC+8, regardless of
		// the device locale and time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd MMM yyyy", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		HashMap<String, Object> hItem = new HashMap<String, Object>();
		hItem.put("contentid",nContentId);
		hItem.put("titlec", szTitleC);
		hItem.put("titlee", szTitleE);
		hItem.put("date", sdf.format(Calendar.getInstance().getTime()));
		hItem.put("fav", false);
		// The entry goes into the app's list; ReloadHistoryList then redraws the history page and
		// writes the file.
		appinst.pushHistoryList(hItem);
		ReloadHistoryList();
	}
	/**
	 * nIndex is an index into the app's list as returned by getHistoryList.
	 */
	private void UpdateHistoryListRemove(int nIndex) {
		appinst.delHistoryListItem(nIndex);
		ReloadHistoryList();
	}
	/**
	 * Redraw and save always happen together, so the stored file matches what the list shows.
	 */
	private void ReloadHistoryList() {
		((DDMLHistoryListView)mResultContents[3]).redrawArrays();
		appinst.saveHistoryFile();
	}
	//------------events assets------------
	private AdapterView.OnItemClickListener onHistoryItem = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			@SuppressWarnings("unchecked")
			int ContentId = (Integer)((HashMap<String, Object>)appinst.getHistoryList().get((int)id)).get("contentid");
			
			appBase.showResult(ContentId,true,0);
		}	
	};
	/**
	 * A long press on a history row opens a dialog to view or delete it. The adapter id is used as
	 * the index into the history list, so it must equal the row's place in that list.
	 */
	public AdapterView.OnItemLongClickListener onHistoryItemDel = new AdapterView.OnItemLongClickListener(){
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View item,
				final int position, long id) {
			onHistoryItemDelEntryId=(int)id;
			@SuppressWarnings("unchecked")
			HashMap<String, Object> hItem = (HashMap<String, Object>)appinst.getHistoryList().get((int)id);
			String szTitle = hItem.get("titlec") + "\n" + hItem.get("titlee");
			new AlertDialog.Builder(appBase)
			.setTitle("History")
			.setMessage(szTitle)
			.setPositiveButton(appinst.getResources().getString(R.string.historyview), new DialogInterface.OnClickListener() {
				public void onClick (DialogInterface dialog, int whichButton) {
						@SuppressWarnings("unchecked")
						int ContentId = (Integer)((HashMap<String, Object>)appinst.getHistoryList().get(onHistoryItemDelEntryId)).get("contentid");
						appBase.showResult(ContentId,true,0);
					}
				})
				.setNeutralButton(appinst.getResources().getString(R.string.historydelete), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						UpdateHistoryListRemove(onHistoryItemDelEntryId);
					}
				})			
				.setNegativeButton(appinst.getResources().getString(R.string.historycancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
				}
			})
			.show();
			// Returning true consumes the long press, so no normal item click follows.
			return true;
		}
	};
	private OnClickListener onPageButton = new View.OnClickListener() {
		public void onClick(View v) {
			// Each button id maps to its page index, and the camera button maps to -1.
			switch (v.getId()) {
			// --------ResultBarBottomButton--------
			case R.id.ResultButtonCamera:
				setPage(-1);
				break;
			case R.id.ResultButtonMain:
				setPage(0);
				break;
			case R.id.ResultButtonPhotos:
				setPage(1);
				break;
			case R.id.ResultButtonVideos:
				setPage(2);
				break;
			case R.id.ResultButtonHistory:
				setPage(3);
				break;
			}
		}
	};
	private OnClickListener onPhotosButton = new View.OnClickListener() {
		public void onClick(View v) {
			// Each thumbnail id maps to its slot index; the back button inside the popup closes
			// it.
			switch (v.getId()) {
			case R.id.ResultPhotosThumb0:showPhotosPopup(0);break;
			case R.id.ResultPhotosThumb2:showPhotosPopup(2);break;
			case R.id.ResultPhotosThumb4:showPhotosPopup(4);break;
			case R.id.ResultPhotosThumb6:showPhotosPopup(6);break;
			case R.id.ResultPhotosThumb1:showPhotosPopup(1);break;
			case R.id.ResultPhotosThumb3:showPhotosPopup(3);break;
			case R.id.ResultPhotosThumb5:showPhotosPopup(5);break;
			case R.id.ResultPhotosThumb7:showPhotosPopup(7);break;
			case R.id.ResultButtonPhotosBack:
				hidePhotosPopup();
				break;
			}
		}
	};
	/**
	 * Callbacks from the popup spin view as it pages through its three recycled web views.
	 */
	CCHSpinView.SpinPageListener onPopupSpin = new CCHSpinView.SpinPageListener() {
		public void lockMenu() {
			
		};
		@Override
		public void onClearPage(View v, int index) {
			// Resets zoom and scroll and blanks the view before it is reused.
			CCHWebViewP wv = (CCHWebViewP) v;
			wv.setInitialScale(100);
			wv.scrollTo(0, 0);
			wv.clearView();
		}
		@Override
		public void onLeavePage(View v, int index) {
			// Restores default zoom and reloads the view's stored HTML before scrolling back to
			// the top.
			CCHWebViewP wv = (CCHWebViewP) v;
			wv.setInitialScale(100);
			wv.reloadHtml();
			wv.scrollTo(0, 0);
		}
		@Override
		public void onEnterPage(View v, int i) {
			// The counter is one-based, e.g. index 2 of 5 photos shows 3/5; an empty caption hides
			// the description.
			mPhotosPopupTitle.setText((i + 1) + "/" + String.valueOf(nPhotos));
			String szDesc = PhotosTitle[i];
			if (szDesc.equals("")) {
				mPhotosPopupDescription.setVisibility(View.INVISIBLE);
			} else {
				mPhotosPopupDescription.setText(szDesc);
				if(appBase.bLPI) mPhotosPopupDescription.setTextSize(15);
				mPhotosPopupDescription.setVisibility(View.VISIBLE);
			}
		}
		@Override
		public boolean ReloadPage(View v, int index, int side) {
			CCHWebViewP wv = (CCHWebViewP) v;
			// side shifts to the neighbour to load, e.g. index 0 with side -1 gives -1, which
			// returns false because no page exists before the first photo; the same happens past
			// index nPhotos-1.
			index += side;
			if (index < 0 || index >= nPhotos) return false;
			String szURL = szImageUrl + PhotosFName[index];

			wv.setInitialScale(100);
			wv.clearView();
			// The photo sits in a black table sized from the screen: for an 800 by 480 screen the
			// table is 694 high and 480 wide, and the image is 474 wide.
			wv.loadHtml("<html><head><meta name='viewport' content='target-densitydpi=device-dpi,initial-scale=1.5,minimum-scale=1.5,user-scalable=yes'/></head>"
					+ "<body style=\"margin: 0; padding: 0; \"><table " + "bgcolor=#000000 height="
					+ (appBase.iScreenHeight -46-60) + " width="
					+ appBase.iScreenWidth
					+ "><td halign=\"center\" valign=\"center\">" + "   <img src=\""
					+ szURL + "\" border=\"0\" width=\""
					+ (appBase.iScreenWidth - 6) + "\"/></td></table></body></html>");
			wv.scrollTo(0, 0);
			return true;
		}
	};	
	private OnClickListener onVideosPlay = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d("CC2",szVideoUrl);
			if (szVideoUrl.equals("")||szVideoFName.equals("")) return;
			Intent tostart = new Intent(
					"android.intent.action.VIEW");
			tostart.setDataAndType(Uri
					.parse(szVideoUrl
							+ szVideoFName),
					"video/*");
			appBase.startActivity(tostart);
		}
	};
}
