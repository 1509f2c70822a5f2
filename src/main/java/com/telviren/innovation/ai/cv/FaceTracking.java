package com.telviren.innovation.ai.cv;

public class FaceTracking {

	// Last tracked box: left, top, right, bottom; null when no face is tracked.
	private static int[] lastBox;

	public static void initTracking() {
		lastBox = null;
	}

	/**
	 * True when the box starts a new track: no box before, or its centre moved more than half the
	 * last box's width or height. A null box ends the track and returns false.
	 */
	public static boolean updateNewUser(int[] box) {
		if (box == null) {
			lastBox = null;
			return false;
		}
		boolean newUser = lastBox == null
				|| Math.abs((box[0] + box[2]) - (lastBox[0] + lastBox[2])) > lastBox[2] - lastBox[0]
				|| Math.abs((box[1] + box[3]) - (lastBox[1] + lastBox[3])) > lastBox[3] - lastBox[1];
		lastBox = box;
		return newUser;
	}
}
