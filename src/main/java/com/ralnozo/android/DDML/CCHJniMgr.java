/*
 * Loads the CCHARDetect native library when the class is first used and exposes its three static
 * native calls.
 */
package com.ralnozo.android.DDML;

public class CCHJniMgr {
	
	static {
		System.loadLibrary("CCHARDetect");
	}
	
	public static native int JCCHARDOpen(int Dim0, int Dim1, int Model, int nFo);
	public static native void JCCHARDClose(long cccInstance);
	public static native int JCCHARDCalc(long cccInstance, byte[] readed_buffer);
}
