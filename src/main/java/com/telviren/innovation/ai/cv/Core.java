package com.telviren.innovation.ai.cv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class Core {

	public static long[] modelHandles;
	public static boolean  modelLoaded;

	public static void initLibrary(Context context) {
		Common.getLibraryVersion();
		// The native loader fills these fourteen handle slots; detectFace also writes the bitmap
		// size into slots 4 and 5.
		modelHandles = new long[14];
		modelLoaded = FaceDetection.openModelDetect(context.getAssets(), modelHandles);
		if (!modelLoaded) {
			Log.d("INNOVATION_AI_CV", "Cannot load face detection model!");
		}
		FaceTracking.initTracking();
	}

	/**
	 * Get live face: the largest detected face box, or null if none is valid
	 */
	public static Box processLiveFace(Bitmap mBmp) {
		Box live_face_box = null;
		try {
			if (!modelLoaded) {
				return null;
			}
			float threshold = 0.05f;
			// boxes[0] holds the face count, then 16 floats per face. 81 = 1 + 5 × 16, hence the
			// cap of five faces.
			float[] boxes = new float[81];
		    boolean ret = FaceDetection.detectFace(mBmp, modelHandles, threshold, boxes);
			if (ret) {
				ArrayList<Box> arrBox = new ArrayList<Box>();
				int bound = (int)boxes[0];
				if (bound > 5) bound = 5;
				for (int i = 0; i < bound; i++) {
					float[] delta = new float[16];
					Box c_box = new Box();
					// Face i starts at index 1 + 16i, e.g. face 2 reads boxes[33..48].
					int o = i * 16;
					for (int j = 1; j <= 16; j++) {
						delta[j - 1] = boxes[o + j];
					}
					c_box.setBoxValues(delta);
					arrBox.add(c_box);
				}
				// With a count of zero the list is empty, Collections.max throws, and the catch
				// returns null.
				live_face_box = Collections.max(arrBox, new BoxAreaComparator());
				if (!isValidBox(live_face_box, mBmp)) {
					return null;
				}
			}
			else return null;
		}
		catch (Exception e) {
			Log.e("INNOVATION_AI_CV","Error processing -> " + e);
			return null;
		}
		return live_face_box;
	}

	/**
	 * Return true if the system detected a new user result to making decision about a valid or non-valid current scanning
	 * @param valid_box - box which is currently best scanned
	 * @return True if detected new user otherwise return False
	 */
	public static boolean checkNewUser(Box valid_box) {
		if (valid_box == null) {
			return FaceTracking.updateNewUser(null);
		}
		else {
			return FaceTracking.updateNewUser(valid_box.getBox());
		}
	}

	public static class BoxAreaComparator implements Comparator
	{
		@Override
		public int compare(Object o1, Object o2) {
			Box a = (Box)o1;
			Box b = (Box)o2;
			// Widening to long before subtracting keeps large area differences from overflowing
			// int.
			return Long.signum((long) a.area() - b.area());
		}
	}

	/**
	 * Return true if the position of the box is not too near to the border of the image
	 */
	public static boolean isValidBox(Box mBox, Bitmap mBmp) {
		boolean is_valid = false;
		int[] r_box = mBox.getBox();
		int boundary = 10;
		// Strict 10 px margin: on 640x480 the box needs left > 10, right < 630, top > 10 and
		// bottom < 470.
		is_valid = r_box[0] > boundary && r_box[2] < mBmp.getWidth() - boundary && r_box[1] > boundary && r_box[3] < mBmp.getHeight() - boundary;
		return is_valid;
	}

	/**
	 * Return true if the pose of the detected live face satisfies a specific pose
	 * @param mBox - detected face position
	 * @param check_state - checking pose of the face
	 * @return true if the face satisfies a specific pose_state otherwise return false
	 */
	public static boolean isValidPose(Box mBox, FACE_STATES check_state) {
		String current_state;
		current_state = FaceDetection.getFaceAction(mBox.getBoxValues());
		return current_state.equals(check_state.toString());
	}

	/***
	 * Close the face detection model
	 */
	public static void freeLibrary() {
		if (modelLoaded) {
			FaceDetection.closeModelDetect(modelHandles);
			modelHandles = null;
		}
	}

	public static class Result{
		public String token;
		public int[] array;


		public int[] getArray() {
			return array;
		}

		public void setArray(int[] array) {
			this.array = array;
		}



		public String getToken() {
			return token;
		}

		public void setToken(String token) {
			this.token = token;
		}
	}



	/**
	 * Sixteen floats per face: left, top, right, bottom, then six landmark x,y pairs.
	 */
	public static class Box {

		public static final int NUMBER_OF_LANDMARKS = 6;

		public float[] mBox;
		public PointF[] mLandmarks;

		public Box() {
			mBox = new float[4];
			mLandmarks = new PointF[NUMBER_OF_LANDMARKS];
		}

		private float getLeft() {
			return mBox[0];
		}

		private float getTop() {
			return mBox[1];
		}

		private float getRight() {
			return mBox[2];
		}

		private float getBottom() {
			return mBox[3];
		}

		private PointF[] getmLandmarks() {
			return mLandmarks;
		}

		private void setBoxValues(float[] rawBox) {
			for (int idx = 0; idx < 4; idx++) {
				mBox[idx] = rawBox[idx];
			}
			for (int idx = 0; idx < NUMBER_OF_LANDMARKS; idx++) {
				mLandmarks[idx] = new PointF(rawBox[4 + 2 * idx], rawBox[5 + 2 * idx]);
			}
		}

		/**
		 * Inverse of setBoxValues; landmark entries stay null until setBoxValues has run.
		 */
		private float[] getBoxValues() {
			float[] rawBox = new float[16];
			for (int idx = 0; idx < 4; idx ++) {
				rawBox[idx] = mBox[idx];
			}
			for (int idx = 0; idx < NUMBER_OF_LANDMARKS; idx++) {
				rawBox[4 + 2 * idx] = mLandmarks[idx].x;
				rawBox[5 + 2 * idx] = mLandmarks[idx].y;
			}
			return rawBox;
		}

		/**
		 * Inclusive pixel count, e.g. left 10 and right 19 give width 10.
		 */
		public int width() {
			return (int)(mBox[2] - mBox[0] + 1);
		}

		public int height() {
			return (int)(mBox[3] - mBox[1] + 1);
		}

		public int area() {
			return width() * height();
		}

		public int[] getBox() {
			int[] intBox = new int[4];
			intBox[0] = (int)mBox[0];
			intBox[1] = (int)mBox[1];
			intBox[2] = (int)mBox[2];
			intBox[3] = (int)mBox[3];
			return intBox;
		}
	}

	public enum FACE_STATES {
		INVALID("INVALID"),
		STRAIGHT("STRAIGHT"),
		TURN_LEFT("TURN_LEFT"),
		TURN_RIGHT("TURN_RIGHT"),
		TURN_UP("TURN_UP"),
		TURN_DOWN("TURN_DOWN");

		public String state;

		FACE_STATES(String state) {
			this.state = state;
		}

		public String getState() {
			return this.state;
		}

		public void setState(String state) {
			this.state = state;
		}

		/**
		 * isValidPose compares this text with the native action string, so setState changes which
		 * results match.
		 */
		@Override
		public String toString() {
			return state;
		}

	}


	public static native HashMap<Integer,Object> activate(int[] it1);

	/**
	 * Key 0 must hold a String and key 1 an int[], or the casts throw. A null map yields null.
	 */
	public static Result process(int[] it) {
		HashMap<Integer,Object>  map = activate(it);

		if(map != null){
			Result re = new Result();
			re.setToken((String)map.get(0));
			re.setArray((int[])map.get(1));
			return re;
		}

		return null;
	}


}
