/*
 * Bridges to a native face model: openModelDetect fills the handle array, detectFace letterboxes a
 * bitmap into a 128x128 input and runs prediction into bbox, and closeModelDetect releases the
 * handles.
 */
package com.telviren.innovation.ai.cv;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

public class FaceDetection {

	public static native boolean openModelDetect(AssetManager assetManager, long[] modelHandles);

	public static native boolean predictModelDetect(Bitmap bitmap, long[] modelHandles, float threshold, float[] bbox);

	public static native void closeModelDetect(long[] modelHandles);

	public static native String getFaceAction(float[] mBox);

	public static boolean detectFace(Bitmap bmp, long[] modelHandles, float threshold, float[] bbox) {
		int oW = bmp.getWidth();
		int oH = bmp.getHeight();
		// Scale maps the longer side to 128 so the whole image fits; for 640x480 the scale is 5,
		// giving 128x96.
		float scale = oW > oH ? (float)oW / 128 : (float)oH / 128;
		// The original size goes into slots 4 and 5 of the handle array before prediction, which
		// receives that array.
		modelHandles[4] = bmp.getWidth();
		modelHandles[5] = bmp.getHeight();
		int nW = (int)(bmp.getWidth() / scale);
		int nH = (int)(bmp.getHeight() / scale);
		Bitmap sBmp = Bitmap.createScaledBitmap(bmp, nW, nH, true);
		Bitmap targetBmp = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(targetBmp);
		// Centers the scaled image with equal padding; for 128x96 the top offset is 16 and the
		// bottom edge 112.
		int rL = (128 - nW) / 2;
		int rT = (128 - nH) / 2;
		int rR = (128 + nW) / 2;
		int rB = (128 + nH) / 2;
		canvas.drawBitmap(sBmp, null, new RectF(rL, rT, rR, rB), null);
		// The scaled copy is no longer needed once it has been drawn into the target.
		sBmp.recycle();
		return predictModelDetect(targetBmp, modelHandles, threshold, bbox);
	}
}
