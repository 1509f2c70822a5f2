package com.telviren.innovation.ai.cv;

import android.util.Log;

public class Common {

	public static boolean loaded = false;

	/**
	 * Loads the CV library at most once per process, then returns its version. After a failure,
	 * loaded stays false, the next call tries again, and this returns null.
	 */
	public static String getLibraryVersion() {
		if (!loaded) {
			try {
				System.loadLibrary("innovation-cv");
				loaded = true;
			} catch (UnsatisfiedLinkError error) {
				Log.e("INNOVATION_AI_CV", error.getMessage());
				loaded = false;
			}
		}
		return loaded ? getVersion() : null;
	}

	public static native String getVersion();
}
