/*
 * Wraps a WebView found among this FrameLayout's children and switches it between a loading state
 * (progress view up), a shown state (content and share button visible) and a disabled state.
 * Content comes either from the WebView's own loadUrl or, when an HttpRequestListener is set, from
 * a worker thread. That thread's result map is posted back to the UI thread, checked by the
 * ErrorListener, and then loaded as HTML. Setup must run before any method that touches wv or
 * mViewProgress, because both stay null until then. Every link the page tries to open is
 * intercepted, and none is loaded inside the WebView.
 */
package com.ralnozo.android.DDML;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Calendar;
import java.util.HashMap;

public class CCHWebView extends FrameLayout {
  public interface ErrorListener {
    /**
     * Gets the "error" number of a fetched result. Returning false switches to the disabled state,
     * and the content is not loaded.
     */
    public boolean checkError(int nError);
  } //ErrorListener

  private ErrorListener mErrorListener = null;
  public void setErrorListener ( ErrorListener mErrorListener ) {
    this.mErrorListener  = mErrorListener ;
  } //setErrorListener

  public interface ShareListener {
    /**
     * Gets the Bundle last passed to loadUrl or loadHtml, or null after Clear.
     */
    public void Share( Bundle params );
  } //ShareListener
  private ShareListener mShareListener = null;
  public void setShareListener ( ShareListener mShareListener ) {
    this.mShareListener = mShareListener ;
  } //setShareListener

  public interface HttpRequestListener {
    /**
     * Called on the worker thread. The returned map is read for "error" (a Number) and for "base"
     * and "content" (Strings).
     */
    public HashMap<String, Object> Request( String URL );
  } //HttpRequestListener
  private HttpRequestListener mHttpRequestListener = null;
  /**
   * Once set, loadUrl fetches through this listener instead of letting the WebView load the URL
   * itself.
   */
  public void setResponseListener ( HttpRequestListener mHttpRequestListener ) {
    this.mHttpRequestListener = mHttpRequestListener ;
  } //setResponseListener

  private WebView wv;
  private boolean bInit = false;
  /**
   * True from loadUrl, loadHtml or Clear until doFinishLoadUrl runs. While it is true and
   * bDisableOnLoad is set, every touch is swallowed.
   */
  private boolean bOnLoad = false;
  private boolean bHideContentOnLoad = false;
  private boolean bDisableOnLoad = false;
  private View mButShare = null;
  private View mViewProgress = null;
  private View mViewDisabled = null;

  private Handler handler = new Handler();
  private Bundle fbParams = null;
  /**
   * Posted from onPageFinished. loadUrl and Clear remove it so that a finish left over from an
   * earlier page cannot override the new state.
   */
  private Runnable doFinishLoadUrl = new Runnable() {
    public void run() {
      setViewShow();
      bOnLoad = false;
    } //run
  }; //doFinishLoadUrl

  /**
   * Written on the UI thread before the worker starts. Thread.start makes the value visible to
   * that worker.
   */
  String mszURL;

  // Runs on a worker thread: fetches the page through the request listener
  private Runnable doGetHttpData = new Runnable() {
    public void run() {
      // The map returned by the listener is handed to the UI thread through hData, and
      // doShowHttpData reads it there. A fetch that a newer loadUrl replaced hands on nothing.
      HashMap<String ,Object> hResult = mHttpRequestListener.Request(mszURL);
      // Locks the same monitor as loadUrl, so checking tGetHttp and publishing hData happen as one
      // step against a concurrent reset.
      synchronized( CCHWebView.this ) {
        if( tGetHttp != Thread.currentThread() ) return;
        hData = hResult;
        tGetHttp = null;
      }
      // The result is loaded on the UI thread, where the WebView must be used.
      handler.post(doShowHttpData);
    } //run
  }; //doGetHttpData

  /**
   * The thread of the current fetch, or null when none is running. Guarded by this view's monitor.
   */
  private Thread   tGetHttp;
  HashMap<String ,Object> hData;
  private Runnable doShowHttpData = new Runnable() {
    public void run() {
      // Without an ErrorListener the fetched data is never loaded, and hData stays set until the
      // next loadUrl.
      if( mErrorListener!=null && hData!=null ) {
        // The "error" entry must be present and a Number, or unboxing it throws.
        int nError = ((Number)hData.get("error")).intValue() ;
        if( !mErrorListener.checkError( nError ) ) {
          setViewDisabled();
        } else {
          String szBase = (String) hData.get("base");
          String szData = (String) hData.get("content");
          hData=null;
          // szBase lets relative links inside the fetched content resolve.
          wv.loadDataWithBaseURL(szBase, szData , "text/html", "utf-8", null);
        } //if
      } //if
    } //run
  }; //doShowHttpData

   private WebChromeClient wcClient = new WebChromeClient() {
   public  void onProgressChanged(WebView wv, int progress) {
   } //onProgressChanged
 }; //WebChromeClient

 /**
  * Start time of the last loadUrl or loadHtml, in milliseconds.
  */
 long timeStamp;

 private WebViewClient wvClient = new WebViewClient() {
   @Override
   public void  onUnhandledKeyEvent (WebView view, KeyEvent event) {
   } //onUnhandledKeyEvent

   @Override
   public void onPageStarted (WebView view, String url, Bitmap favicon) {
   } //onPageStarted

   @Override
   public void onPageFinished( WebView view, String URL ) {
    // For example, a page that finishes 180 ms after loading began gives lDur 180 and a delay of
    // 320 ms. A page that takes 700 ms gives max(0, -200) = 0, so the view shows at once.
    long lDur = Calendar.getInstance().getTimeInMillis() - timeStamp;
    wv.invalidate();

    // keep the loading view up for at least 500 ms after the load started
    handler.removeCallbacks(doFinishLoadUrl);
    handler.postDelayed(doFinishLoadUrl, Math.max(0, 500-lDur ));

   } //onPageFinished

   @Override
   public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
   } //onReceivedError

   @Override
   public boolean shouldOverrideUrlLoading(WebView wv, String URL) {

     // The lower-cased copy is used only for matching; the Intents get the URL with its case
     // unchanged.
     String szURLl= URL.toLowerCase();
     // The extension check runs first, so an https link ending in mp4 opens a video player rather
     // than the browser.
     if ( szURLl.endsWith("mp4") ||  szURLl.endsWith("m4v") ) {
       Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType( Uri.parse(URL) , "video/*");
      getContext().startActivity(i);
      return true;
     } //if

     if ( szURLl.startsWith("mailto:") ) {
       getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)));
       return true;
     }

     if ( szURLl.startsWith("http://") || szURLl.startsWith("https://") ) {
       getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)));
       return true;
     }

     if ( szURLl.startsWith("tel:") ) {
       getContext().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(URL)));
       return true;
     }

    // Any other scheme is also consumed, so the WebView never loads it.
    return( true );
   } //shouldOverrideUrlLoading
 };

 /**
  * Setup must have run first. The listener returns true for every event, so the WebView itself
  * gets no touches. A click fires on any UP that follows a DOWN, whatever the movement in between.
  */
 public void setOnClickListener(final OnClickListener lin,boolean ibDisableOnLoad) {
   bDisableOnLoad = ibDisableOnLoad;

   wv.setOnTouchListener( new View.OnTouchListener() {
       boolean isClick = false;
       public boolean onTouch(View v, MotionEvent event) {
       if( bOnLoad && bDisableOnLoad ) {
         isClick = false;
         return( true );
       } //if
       int iAction = event.getAction();
       switch (iAction) {
         case MotionEvent.ACTION_DOWN :
           isClick = true;
           break;
         case MotionEvent.ACTION_OUTSIDE:
           isClick = false;
           break;

         case MotionEvent.ACTION_UP:
           if( isClick ) {
             lin.onClick( CCHWebView.this );
           } //if
           isClick = false;
           break;

         default :
           break;
       } //switch
       return( true );
     } //onTouch
   });

 } //setOnClickListener

 public CCHWebView(Context context) {
   super(context);
   Init(context);
 } //CCHWebView

 public CCHWebView(Context context, AttributeSet attrs) {
   super(context, attrs);
   Init(context);
 } //CCHWebView

 public CCHWebView(Context context, AttributeSet attrs, int defStyle) {
   super(context, attrs, defStyle);
   Init( context);
 } //CCHWebView

 public void Init(Context context) {
 } //Init

 /**
  * The bInit guard makes later calls update only bHideContentOnLoad. The layout must contain
  * R.id.CCHWebWV and R.id.CCHWebProgBg as children.
  */
 public void Setup(boolean ibHideContentOnLoad) {
   bHideContentOnLoad = ibHideContentOnLoad;
   if( !bInit ) {
     bInit = true;
     wv = (WebView) findViewById(R.id.CCHWebWV);
     this.mViewProgress = findViewById( R.id.CCHWebProgBg );
     wv.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
     wv.setBackgroundColor(Color.TRANSPARENT);
     wv.setWebChromeClient(wcClient);
     wv.setWebViewClient(wvClient);
     // Every load bypasses the WebView cache.
     wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
     wv.getSettings().setJavaScriptEnabled(true);
     wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
     wv.getSettings().setSupportZoom(false);
     wv.getSettings().setBuiltInZoomControls( false );
   } //if
 } //Setup

 /**
  * Requires Setup first, because wv is null before it.
  */
 public void SetupZoom() {
    wv.getSettings().setSupportZoom(true);
    wv.getSettings().setBuiltInZoomControls( true );
 }
 /**
  * Resets to the waiting or disabled state without loading anything. bOnLoad stays true until some
  * later page finishes, so with bDisableOnLoad set, taps stay blocked.
  */
 public void Clear() {
   fbParams = null;
   handler.removeCallbacks(doFinishLoadUrl);
   bOnLoad = true;
   if( mViewDisabled != null )
     setViewDisabled();
   else
     setViewLoading();
 } //Clear

 public void loadUrl(String szURL, Bundle params) {
  fbParams = params;
  // Dropping both pending callbacks keeps an earlier page's finish, or its fetched data, from
  // landing after this request starts.
  handler.removeCallbacks(doFinishLoadUrl);
  handler.removeCallbacks(doShowHttpData);

  timeStamp = Calendar.getInstance().getTimeInMillis();
  bOnLoad = true;
  wv.clearView();


  // The interrupt and the reset happen under the worker's lock, so an old worker sees that it was
  // replaced before it publishes hData.
  synchronized( this ) {
  if( tGetHttp != null ) {
    tGetHttp.interrupt();
    tGetHttp = null;
  }
  hData = null;
  }

  setViewLoading();
  if( mHttpRequestListener != null) {
    mszURL = szURL;
    // tGetHttp is assigned before start, so the worker's identity check matches this thread.
    tGetHttp = new Thread(doGetHttpData);
    tGetHttp.start();
  } else
    wv.loadUrl(szURL);

 } //loadUrl

 public void gotoAnchor(String szAnchor) {
   String szCurUrl;
   szCurUrl = wv.getUrl();
   Log.d("CCH", szCurUrl);
 }

 /**
  * Goes straight to the WebView, even when a request listener is set.
  */
 public void loadHtml(String szHtml, Bundle params) {
   fbParams = params;
   timeStamp =  Calendar.getInstance().getTimeInMillis();
   bOnLoad = true;
   wv.clearView();
   setViewLoading();
   wv.loadData(szHtml, "text/html", "utf-8");
   wv.scrollTo( 0, 0 );
   
 } //loadHtml
 
 
 public void Share() {
   if( mShareListener != null )
     mShareListener.Share(fbParams);
 } //Share
 
 public void scrollTo(int lLeft, int lTop ) {
   wv.scrollTo(lLeft, lTop );
 }
 
 /**
  * Puts the progress view up and hides the share button and the disabled view.
  */
 public void setViewLoading() {
   if( mButShare != null )
     mButShare.setVisibility(View.INVISIBLE);
   mViewProgress.setVisibility(View.VISIBLE);
   wv.setVisibility(bHideContentOnLoad ? View.INVISIBLE: View.VISIBLE);
   wv.setVisibility(VISIBLE);
   if( mViewDisabled != null )
     mViewDisabled.setVisibility(View.INVISIBLE);
 } //setViewLoading

 public void setViewDisabled() {
   if( mButShare != null )
     mButShare.setVisibility(View.INVISIBLE);
   if( mViewDisabled != null )
     mViewDisabled.setVisibility(View.VISIBLE);
   wv.setVisibility(View.INVISIBLE);
   mViewProgress.setVisibility(View.INVISIBLE);
 } //setViewDisabled

 /**
  * Called through doFinishLoadUrl once a page has finished and the minimum loading time is over.
  */
 public void setViewShow() {
   if( mButShare != null )
     mButShare.setVisibility(View.VISIBLE);
   wv.setVisibility(VISIBLE);
   mViewProgress.setVisibility(View.INVISIBLE);
   if( mViewDisabled != null )
     mViewProgress.setVisibility(View.VISIBLE);
     wv.invalidate();
 } //setViewShow

} //CCHWebView
