/*
 * A WebView subclass that adds a progress plane as a child view. The plane covers the visible area
 * while a page loads and is hidden no sooner than 500 ms after the page started. While the plane
 * is up, bEnabled is false and onTouchEvent keeps the view disabled without zoom. Once the plane
 * is hidden, single-finger drags go to the WebView, and drags past a horizontal content edge are
 * also reported to the parent. Multi-finger gestures turn zoom on only after setZoomable(true).
 * Video, mail, web and phone links are handed to other apps; all other links load in place.
 */
package com.ralnozo.android.DDML;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
* WebView with a progress plane above it indicating loading progress
* 
*/
public class CCHWebViewP extends WebView {

  /**
   * Progress view
   */
  private View mProgress;

  /**
   * Context
   */
  private Context context;

  /**
   * Initial zoom level
   */
  private int initScale = 100;

  /**
  * Handler
  */
  private Handler handler = new Handler();

  /**
  * Touch handling enabled once the page has loaded
  */
  private boolean bEnabled = false;

  /**
  * Whether multi-touch zoom is allowed
  */
  private boolean bZoomable = false;

  /** Constructors **/

  // All constructors behave the same
  public CCHWebViewP(Context context) {
    // Each constructor calls Init after super, so the plane, settings and clients exist before any
    // use.
    super(context);
    this.Init(context);
  }

  public CCHWebViewP(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    this.Init(context);
  }

  public CCHWebViewP(Context context, AttributeSet attributeSet, int defaultStyle) {
    super(context, attributeSet, defaultStyle);
    this.Init(context);
  }

  public void setZoomable(boolean iZoom){
    bZoomable = iZoom;
  }

  public void onDetachedFromWindow() {
    getSettings().setBuiltInZoomControls(true);
    super.onDetachedFromWindow();
  }

  /**
  * Last HTML loaded through loadHtml, kept for reloadHtml
  */
  private String szData;
  public void loadHtml(String iszData) { 
    // The HTML is stored in szData in the same expression, so reloadHtml can load it again later.
    super.loadDataWithBaseURL("http:///", szData = iszData, "text/html", "utf-8", "about:blank");
  }
  public void reloadHtml() { 
    // Does nothing until loadHtml has been called once.
    if( szData != null )
      super.loadDataWithBaseURL("http:///", szData, "text/html", "utf-8", "about:blank");
  }

  /**
  * Shows or hides the progress plane
  * @param b
  */
  public void showProgress( boolean b ) {
    // Cancels a pending delayed hide, so an explicit call is not undone by it.
    handler.removeCallbacks(toHideProgress);
    if(b) {
      mProgress.setVisibility(View.VISIBLE);
      // The plane is a child of the scrolling WebView, so it is placed at the scroll offset to
      // cover the viewport. Scrolled 300 px down in an 800 px high view, the plane spans 300 to
      // 1100.
      mProgress.layout( getScrollX(), getScrollY(), getScrollX()+getWidth(), getScrollY()+getHeight() );
      bEnabled =false;
    } else {
      mProgress.setVisibility(View.INVISIBLE);
      mProgress.layout( getScrollX(), getScrollY(), getScrollX()+getWidth(), getScrollY()+getHeight() );
      bEnabled = true;
    }
  } //showProgress

  /**
  * When the webview clears it makes certain we show the progress.
  */
  @Override
  public void clearView() {
    if (mProgress!=null) mProgress.setVisibility(View.VISIBLE);
    stopLoading();
    super.clearView();
    this.showProgress(true);	  
  }

  /**************************'
   * Init everything
   */
  public void Init(Context context) {
      /**
      * Main init
      */
      this.context = context;

      setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);

      // The plane lives inside the WebView as a child view, not as a sibling in the layout.
      this.mProgress = new CCHProgressPlane( context );
      addView( mProgress, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT) );
    
      getSettings().setBuiltInZoomControls( false );
      getSettings().setSupportZoom(false);
      // Uses the normal cache mode, unlike CCHWebView, which loads without the cache.
      getSettings().setCacheMode(WebSettings.LOAD_NORMAL);
      getSettings().setJavaScriptEnabled(true);
      getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
  
      setBackgroundColor(Color.BLACK);    	
      /**
      * Client for the progress display and link handling
      */
      setWebViewClient(new WebViewClient() {

        private long lProgressDurationMin = -1;
    
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
          // The earliest time at which the progress plane may be hidden.
          lProgressDurationMin = System.currentTimeMillis() + 500;
          initScale = 100;
          showProgress(true);    		
        } //onPageStarted

        @Override
        public void onPageFinished( WebView webview, String URL ) {
          // getInitialScale reports this value, for example 150 for a page scale of 1.5.
          initScale = (int) (100 * webview.getScale()) ;

          // keep the progress shown for at least 500 ms after the page started
          handler.removeCallbacks(toHideProgress);
          // For example, with a start deadline of 1500, finishing at 1200 gives a delay of 300.
          // Finishing at 1800 gives -300, clamped to 0.
          long ProgressDelay = lProgressDurationMin - System.currentTimeMillis();
          ProgressDelay = Math.max(0, ProgressDelay);

          handler.postDelayed( toHideProgress, ProgressDelay );
          // A finish with no matching start leaves the deadline at -1, which gives a delay of 0
          // and an immediate hide.
          lProgressDurationMin = -1;
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView wv, String URL) {

          String szURLl= URL.toLowerCase();
          Log.d("CCH", szURLl);

          if ( szURLl.endsWith("mp4") ||  szURLl.endsWith("m4v") ) {
            Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType( Uri.parse(URL) , "video/*");
           getContext().startActivity(i);
           return true;
          } //if

          boolean handled = true;

          if ( szURLl.startsWith("mailto:") ) {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)));
          } else if ( szURLl.startsWith("http://") || szURLl.startsWith("https://") ) {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)));
          } else if ( szURLl.startsWith("tel:") ) {
            getContext().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(URL)));
          } else
            handled = false;
          return handled;
        } //shouldOverrideUrlLoading

      	@Override
      	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      	} //onReceivedError
        
      }); //WebViewClient()

    setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
            }
        }); //WebChromeClient()

  } //Init


  /**
   * Returns 100 between onPageStarted and onPageFinished, then the finished page's scale times
   * 100.
   */
  public int getInitialScale() {
    return initScale;
  }

  private Runnable toHideProgress = new Runnable() {
    public void run() {
      showProgress(false);
    }
  };

  /**
   * lastX holds the X of the first event of a drag, not of the previous one, so dx measures the
   * total movement since the drag began.
   */
  boolean isDragging = false;
  int lastX=0;

  @Override
  public boolean onTouchEvent(MotionEvent ev) {

    boolean bOK;
    // While loading, the view and zoom are turned off, and single-pointer events also reach the
    // parent's onTouchEvent with a null event, which the parent must accept.
    if (!bEnabled) {
      setEnabled(false);
      getSettings().setBuiltInZoomControls( false );
      getSettings().setSupportZoom( false );
      if( ev.getPointerCount()<=1 ) {
        ((View) this.getParent()).onTouchEvent(null);
      }
      bOK=super.onTouchEvent(ev);
    } else {
      setEnabled(true);
      // getAction() keeps the pointer index in its high bits, so these constants match
      // extra-finger downs only for pointer indices 0 to 2.
      if( ev.getAction() == MotionEvent.ACTION_DOWN ||
          ev.getAction() == MotionEvent.ACTION_POINTER_DOWN ||
          ev.getAction() == MotionEvent.ACTION_POINTER_1_DOWN ||
          ev.getAction() == MotionEvent.ACTION_POINTER_2_DOWN ||
          ev.getAction() == MotionEvent.ACTION_POINTER_3_DOWN
          ) {
        if( bZoomable && ev.getPointerCount() > 1 ) {
          getSettings().setBuiltInZoomControls( true );
          getSettings().setSupportZoom( true );
        } else {
          getSettings().setBuiltInZoomControls( false );
          getSettings().setSupportZoom( false );
        }
      } //if
      if( ev.getPointerCount()> 1 ) {
        bOK=super.onTouchEvent(ev);
      } else {
        // An UP ends the drag and then, below, is reported to the parent as well as the WebView.
        if( ev.getAction()==MotionEvent.ACTION_UP ) {
          isDragging = false;
          lastX=0;
        } else {
          // The first event of a drag only records its X and goes to the WebView.
          if( !isDragging ) {
            isDragging = true;
            lastX = (int) ev.getX();
            bOK=super.onTouchEvent(ev);
            return bOK;
          }
            int computeHorizontalScrollExtent = computeHorizontalScrollExtent();
            int computeHorizontalScrollRange = computeHorizontalScrollRange();
            int computeHorizontalScrollOffset = computeHorizontalScrollOffset();
            boolean atLeftEdge = (computeHorizontalScrollOffset <= 0);
            // When the content fits the view, for example offset 0 with extent and range both 480,
            // both edges count as reached.
            boolean atRightEdge = ((computeHorizontalScrollOffset+computeHorizontalScrollExtent) >= computeHorizontalScrollRange);
            int dx = (int) ev.getX() - lastX;
          // only drags past a content edge are also reported to the parent
          if( !((dx > 0 &&  atLeftEdge) || (dx < 0 && atRightEdge)) ) {
            bOK=super.onTouchEvent(ev);
            return bOK;
          }
        }
        ((View) this.getParent()).onTouchEvent(null);
        bOK=super.onTouchEvent(ev);
      }
    }

    return bOK;
  }
}
