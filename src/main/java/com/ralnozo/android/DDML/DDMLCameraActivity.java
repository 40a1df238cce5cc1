/*
 * Runs a landscape camera preview and feeds sampled frames to the app's tracker, announcing the
 * first new detection with a sound, a vibration and a result screen. The preview callback hands a
 * frame to a new worker thread, which copies a 360 by 360 centre square of the luminance plane
 * into DataY and calls trackerCalc. bTrackerBusy allows only one worker or autofocus in flight at
 * a time. InitCamera opens the camera from surfaceCreated, onResume or the focus-gain runnable;
 * focus loss, onPause and surfaceDestroyed release it. resultId gates results: focus gain arms it
 * at -2, and the first detection or the history button moves it away.
 */
package com.ralnozo.android.DDML;

import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.HashMap;

public class DDMLCameraActivity extends CCHActivityBase {
	DDMLApp appinst;
	
	View			mLayout;
	FrameLayout		mSurfaceFrame;
	SurfaceView		mSurfaceCamera;
	
	HashMap<String, Object> curRecord = null;

	View			mCameraOverlay;

	SurfaceHolder  mHolderCamera = null;
    Camera          cameraInstance;
    Camera.Parameters   cameraParam;

    int    iVfWidth, iVfHeight;
    int iWinWidth, iWinHeight;

	// Flash mode names used by the torch toggle
	String  FModeOff;
	String  FModeOn;

	final int iCheckSize = 360;
	/**
	 * Last positive id from trackerCalc, or 0 after a frame with no detection; only a change to a
	 * new positive id posts doShowResult.
	 */
	int DetId = 0;
	/**
	 * Value later passed to showResult: -2 means armed and is set on focus gain, -1 follows the
	 * history button, -100 a camera failure, and a detected id once doShowResult fires.
	 */
	int resultId = 0;
    /**
     * While true, onResume leaves opening the camera to surfaceCreated.
     */
    boolean bInitial = false;
	/**
	 * Set by the preview callback and the autofocus runnable; cleared when a worker finishes or
	 * bails out, when autofocus calls back, and when InitCamera opens a camera.
	 */
	boolean bTrackerBusy = false;
	/**
	 * Set by a tap on the overlay; the next worker posts doAutoFocus instead of analysing its
	 * frame.
	 */
	boolean bToFocus = false;
    byte[] DataYUV = null;
	byte[] DataY = null;
	
	Object mutexData;

	MediaPlayer mp;

    // Routines to handle Window focus
    @Override
	protected void FocusChanged(View v, boolean hasFocus) {
		// Gaining focus switches to landscape, then shows the window, reopens the camera if needed
		// and arms resultId from a posted runnable.
		if (hasFocus) {
			Log.d("CCH", "onFocus + Cam:" + cameraInstance);

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			handler.post(new Runnable() {
				public void run() {
					DecorView.setVisibility(View.VISIBLE);
					// bInitial is true from onCreate or onRestart until surfaceCreated opens the
					// camera, so the camera is reopened here only when the surface already exists
					// and the camera is not already open.
					if (!bInitial && cameraInstance == null) InitCamera();
					// Arming on every focus gain lets each return to this window announce one new
					// detection.
					resultId = -2;
					appinst.appBase.hideProgress();
				}
			});
		} else {
			DecorView.setVisibility(View.INVISIBLE);
			
	        //Cancel Camera
			if (cameraInstance != null) {
				// The preview callback is removed first so no frame reaches onPreview after
				// release.
				cameraInstance.setPreviewCallback(null);
				cameraInstance.stopPreview();
				cameraInstance.release();
				cameraInstance = null;
			}
			
            handler.post(new Runnable() {
    			public void run() {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    			}
    		});
		}
	}

    @Override
	public boolean BackKey() {
        return false;
    }
    
    @Override
    public void onPause() {
    	Log.d("CamAct", "onPause");
    	// Only a visible window still holds the camera; a hidden one already released it in
    	// FocusChanged.
    	if (DecorView.getVisibility() == View.VISIBLE) {
            if (cameraInstance != null) {
            	cameraInstance.setPreviewCallback(null);
            	cameraInstance.stopPreview();
        		cameraInstance.release();
        		cameraInstance = null;
            }
    	}
    	super.onPause();
    }
    
    @Override
    public void onResume() {
    	Log.d("CamAct", "onResume");
    	if (DecorView.getVisibility() == View.VISIBLE) {
    		// After onRestart bInitial is true, so the camera is left for surfaceCreated to open.
    		if (!bInitial) {
        		Log.d("CamAct", "Reinit Cam");
    			InitCamera();
    		}
    	}
    	super.onResume();
    }

    @Override
    public void onStop() {
    	Log.d("CamAct", "onStop");
    	super.onStop();
    }

    @Override
    public void onRestart() {
    	Log.d("CamAct", "onRestart");
    	bInitial = true;
    	super.onRestart();
    }
    
    @Override
    public void onDestroy() {
    	Log.d("CamAct", "onRestart");
    	// Closes the tracker opened in onCreate.
    	appinst.trackerClose();
    	super.onDestroy();
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	Log.d("CamAct", "onCreate");
    	appinst = (DDMLApp)getApplication();
		super.onCreate(savedInstanceState);
    	// The camera waits for surfaceCreated, since the preview needs the holder's surface.
    	bInitial  = true;

    	// Switch to landscape for the camera preview
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        mLayout = View.inflate(this, R.layout.cameraframe, null);
		setContentView(mLayout);

		mSurfaceFrame = (FrameLayout)mLayout.findViewById(R.id.CameraFrame);
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        iWinWidth  = display.getWidth();
        iWinHeight = display.getHeight();
        Log.d("CCH", "Window: " + iWinWidth + ", " + iWinHeight);
        
        //Initiate Tracker
        appinst.trackerOpen(iCheckSize,iCheckSize,1);
        
        //Initiate Camera Preview Surface
        mSurfaceCamera = new SurfaceView(this);
        // Add the Surface for camera preview
        mSurfaceFrame.addView(mSurfaceCamera, new ViewGroup.LayoutParams(iWinWidth, iWinHeight));

		// Push buffers surface type for the camera preview
        mHolderCamera = mSurfaceCamera.getHolder();
        // Push-buffer surfaces are needed for camera preview on older Android versions; newer
        // versions set the type automatically.
        mHolderCamera.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mHolderCamera.addCallback(surfaceCB);

        //Load the Camera Overlay
        mCameraOverlay = View.inflate(this, R.layout.cameraoverlay, null);
        // Add the overlay on top of the camera preview
        mSurfaceFrame.addView(mCameraOverlay, new ViewGroup.LayoutParams(iWinWidth, iWinHeight));
        
        mCameraOverlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A tap anywhere on the overlay requests autofocus, which the next analysed frame
				// turns into a doAutoFocus post.
				bToFocus = true;
			}
		});
        
        mCameraOverlay.findViewById(R.id.CameraButtonHistory).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Acts only while armed, so it cannot replace a result already shown; -1 reaches
				// showResult through doShowProgress.
				if (resultId == -2) {
					resultId = -1;
					handler.post(doShowProgress);
				};
			}
		});
        
        mCameraOverlay.findViewById(R.id.CameraButtonTorch).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both mode names are set only when the camera lists them, so without a torch mode
				// the toggle does nothing.
				if (FModeOff != null && FModeOn != null
						&& cameraInstance != null) {
                    cameraParam = cameraInstance.getParameters();
                    if (cameraParam != null) {
    					// Any mode other than torch switches to torch, torch switches back to off,
    					// and the icon follows.
    					if (!cameraParam.getFlashMode().equals(FModeOn)) {
                            cameraParam.setFlashMode(FModeOn);
                            mCameraOverlay.findViewById(R.id.CameraButtonTorch).
                                           findViewById(R.id.TorchIcon).setBackgroundResource(R.drawable.lightning_on);

        				} else {
        					cameraParam.setFlashMode(FModeOff);
                            mCameraOverlay.findViewById(R.id.CameraButtonTorch).
                                           findViewById(R.id.TorchIcon).setBackgroundResource(R.drawable.lightning_off);
        				}
						cameraInstance.setParameters(cameraParam);
                    }
				}
			}
		});
        
	}

    /**
     ** Camera Routines
     **/
    public void InitCamera() {
    	// Opens the default camera, sets preview size, autofocus and flash off, then starts the
    	// preview with onPreview attached; any failure sets resultId to -100 and shows it.
    	Log.d("CamAct", "InitCamera");

    	try {
    		//Initializing camera
    		cameraInstance  = Camera.open();
            cameraParam = cameraInstance.getParameters();
            // Pick the supported preview size closest to 480 high and to the window's aspect width
            int mindiffH = 999;
            int diff = 0;
            int mindiff = 999;
            int initHeight = 480;
            // Width keeping the window's aspect at height 480; for an 800 by 480 window,
            // (480*800+240)/480 = 800.
            int initWidth = (((initHeight*iWinWidth)+(initHeight/2))/iWinHeight);
            iVfHeight = initHeight;
            iVfWidth = initWidth;
            //Search in the list of the supported sizes
            for (Camera.Size size : cameraParam.getSupportedPreviewSizes()) {
            	Log.v("CCH", "Supported("+size.width+","+size.height+")");
            	diff = Math.abs(size.height-initHeight);
            	
            	// mindiff is not reset when a closer height appears, so a size wins only if its
            	// height is no farther and its width strictly closer than the best so far; with
            	// target 800x480, sizes 640x480 then 800x480 pick 640x480 (off by 160), then
            	// 800x480 (off by 0).
            	if (diff <= mindiffH) {
            		mindiffH = diff;
            		diff = Math.abs(size.width-initWidth);
            		if (diff < mindiff) {
            			mindiff = diff;
            			iVfWidth   = size.width;
                		iVfHeight  = size.height;
            		}
            	}
            }
            Log.v("CCH", "Target("+iVfWidth+","+iVfHeight+")");
            cameraParam.setPreviewSize(iVfWidth,iVfHeight);   
            
            //Check Focus Mode
            try {
	            // A null list or any error is swallowed, leaving the camera's own focus mode.
	            for (String s : cameraParam.getSupportedFocusModes()) {
	            	Log.v("CCH", "Supported Mode: "+s);
	            	if (s.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
	            		cameraParam.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
	            		Log.v("CCH", "Focus Mode: "+s);
	            	}
	            }
            } catch (Exception ex) {
            }
            
            //Check Torch Mode
            FModeOff = null;
            FModeOn = null;
            // Hidden until a torch mode is found, so cameras without one never show the toggle.
            mCameraOverlay.findViewById(R.id.CameraButtonTorch).setVisibility(View.INVISIBLE);
            try {
	            // getSupportedFlashModes returns null on cameras without flash; the loop's
	            // exception is caught and the button stays hidden.
	            for (String s : cameraParam.getSupportedFlashModes()) {
	            	Log.v("CCH", "Supported Flash Mode: "+s);
	            	if (s.equals(Camera.Parameters.FLASH_MODE_OFF))
	            		FModeOff = s;
	            	if (s.equals(Camera.Parameters.FLASH_MODE_TORCH)) { 
	            		FModeOn  = s; 
	            		mCameraOverlay.findViewById(R.id.CameraButtonTorch).setVisibility(View.VISIBLE);
	            	}
	            }
	            // The preview starts with flash off and the icon off, so the first toggle turns
	            // the torch on.
	            if (FModeOff != null) cameraParam.setFlashMode(FModeOff);
	            mCameraOverlay.findViewById(R.id.CameraButtonTorch).
	                           findViewById(R.id.TorchIcon).setBackgroundResource(R.drawable.lightning_off);
            } catch (Exception ex) {
            }
            
            //Apply the preview setting into the camera & start preview
            cameraInstance.setParameters(cameraParam);
            cameraInstance.setPreviewDisplay(mHolderCamera);
			// Buffer shared by every worker for the crop, 360*360 = 129600 bytes.
			DataY = new byte[iCheckSize*iCheckSize];
			// An autofocus still pending on a released camera never calls back to clear the flag.
			bTrackerBusy = false;
            cameraInstance.setPreviewCallback(onPreview);
            cameraInstance.startPreview();
     	} catch (Exception ex) {
            ex.printStackTrace();
            resultId = -100;
		handler.post(doShowProgress);
     	}    
    }

	SurfaceHolder.Callback surfaceCB = new SurfaceHolder.Callback() {
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}
		
		public void surfaceDestroyed(SurfaceHolder holder) {
	        if (cameraInstance != null) {
        		cameraInstance.setPreviewCallback(null);
        		cameraInstance.stopPreview();
        		cameraInstance.release();
        		cameraInstance = null;
	        }
		}

		public void surfaceCreated(SurfaceHolder holder) {
			InitCamera();
	    	bInitial  = false;
		}
	};

	Camera.PreviewCallback onPreview =  new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
        	// Only one worker runs at a time; frames arriving while the tracker or autofocus is
        	// busy are dropped. The flag is set before the worker starts, so later frames wait.
        	if (!bTrackerBusy) {
        		bTrackerBusy = true;
        		DataYUV = data;
        		new Thread(doCheckPreview).start();
        	}
        }
    };
    
    private Runnable doCheckPreview = 
        new Runnable() {
        public void run() {
        	bTrackerBusy = true;
        	
        	// A pending focus request takes this frame's turn; bTrackerBusy stays set until the
        	// autofocus callback clears it.
        	if (bToFocus) {
        		handler.post(doAutoFocus);
        	} else {
	        	// Copy the centre square of the Y plane into DataY
	                try {
					// Start of the centred square in the Y plane, the first width*height bytes of
					// the default NV21 frame at one byte per pixel; for 800x480, 60*800+220 =
					// 48220. The preview must be at least 360 in each dimension.
					int iOffset = ((iVfHeight-iCheckSize)/2)*iVfWidth + (iVfWidth-iCheckSize)/2;
					int p = 0;
		            for (int y = 0; y < iCheckSize; y++) {
			            for (int x = 0; x < iCheckSize; x++) {
			            		DataY[p++] = DataYUV[iOffset+x];
			            }
		            	iOffset += iVfWidth;
		            }
	                } catch (NullPointerException nuEx) {
				nuEx.printStackTrace();
				// A null buffer drops this frame and frees the flag for the next one.
				bTrackerBusy = false;
				return;
	                }
			        // Releases the reference to the camera's frame array once copied.
			        DataYUV = null;
					int iTest = appinst.trackerCalc(DataY);
					
		        	// A zero or negative result resets DetId, so the same id seen later counts as
		        	// new, while a repeated positive id posts nothing; results 5, 5, 0, 5 post
		        	// doShowResult twice.
		        	if (iTest <= 0) {
		        		DetId = 0;
		        	} else if (DetId != iTest) {
		        		DetId = iTest;
		        		handler.post(doShowResult);
					}
	        	
	            bTrackerBusy = false;
        	}
        }
    };
    
    private Runnable doAutoFocus =
        new Runnable() {
        public void run() {
        	// The camera may have been released between the post and this run; clearing the flag
        	// lets frames resume once it reopens.
        	if (cameraInstance == null) {
        		bTrackerBusy = false;
        		return;
        	}
        	bTrackerBusy = true;
        	bToFocus  = false;
        	cameraInstance.autoFocus(new Camera.AutoFocusCallback() {
				public void onAutoFocus(boolean success, Camera camera) {
		        	// Frames are analysed again only after focus completes, whether or not it
		        	// succeeded.
		        	bTrackerBusy = false;
				}
			});
        }
    };
    
    private Runnable doShowResult = 
        new Runnable() {
        public void run() {
        	//Show the result
        	if (resultId == -2) {
            	mp = MediaPlayer.create(DDMLCameraActivity.this, R.raw.alert2);
            	mp.start();
        		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        			public void onCompletion(MediaPlayer mp) {
        				// Each alert creates its own player and frees it when playback ends.
        				mp.release();
        			}
        		});
    			appinst.Vibrate(300);
        		resultId = DetId;
        		handler.post(doShowProgress);
        	}
        }
    };
    
    private Runnable doShowProgress = 
        new Runnable() {
        public void run() {
        	// showResult receives whatever resultId holds when this runs, whether set by
        	// detection, the history button or a camera failure.
        	appinst.appBase.showResult(resultId, false, 0);
        }
    };
}
