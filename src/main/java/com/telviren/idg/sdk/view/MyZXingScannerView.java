/*
 * Extends the ZXing scanner view to keep the most recent camera preview frame and its Camera after
 * the superclass has handled the frame, so callers can read both through the getters.
 */
package com.telviren.idg.sdk.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;

import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class MyZXingScannerView extends ZXingScannerView {

    public byte[] mImageData;
    public Camera mCamera;

    public MyZXingScannerView(Context context) {
        super(context);
    }

    public MyZXingScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public IViewFinder createViewFinderView(Context context) {
        return super.createViewFinderView(context);
    }

    @Override
    public void onPreviewFrame(byte[] rawImageData, Camera camera) {
        super.onPreviewFrame(rawImageData, camera);
        // Keeps the array reference as passed in, not a copy; each later frame replaces it.
        mImageData = rawImageData;
        mCamera = camera;
    }

    /**
     * Null until the first preview frame arrives.
     */
    public byte[] getImageData() {
        return mImageData;
    }

    public Camera getCamera() {
        return mCamera;
    }
}
