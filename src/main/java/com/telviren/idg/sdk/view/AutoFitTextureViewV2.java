/*
 * Resizes a camera preview TextureView so its measured size keeps a requested width-to-height
 * ratio inside the space the parent offers. setAspectRatio stores the ratio and triggers a layout
 * pass, and onMeasure then shrinks one side to match it. setTopMargin shifts the view inside a
 * FrameLayout parent.
 */
package com.telviren.idg.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class AutoFitTextureViewV2 extends TextureView {

    public final String TAG = "Face3D_" + AutoFitTextureViewV2.class.getSimpleName();

    /**
     * Zero means no ratio has been set, so onMeasure keeps the full available size.
     */
    public float aspectRatio = 0f;

    public AutoFitTextureViewV2(@NonNull Context context) {
        this(context, null);
    }

    public AutoFitTextureViewV2(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureViewV2(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAspectRatio(int width, int height) {
        // Zero or negative input leaves the previous ratio unchanged and only logs.
        if (width > 0 && height > 0) {
            aspectRatio = (float) width / height;
            requestLayout();
        } else {
            Log.d(TAG, "Size cannot be negative");
        }
    }

    public void setTopMargin(int topMargin) {
        // Requires FrameLayout.LayoutParams; other params types throw ClassCastException.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        layoutParams.topMargin = topMargin;
        setLayoutParams(layoutParams);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        // No aspect ratio set: use the full available size
        if (aspectRatio == 0)
            setMeasuredDimension(width, height);

        else {
            // Ratio of width over height, inverted for portrait

            float fillRatio = width > height ? aspectRatio : 1f / aspectRatio;

            // Shrink width to fit the ratio:
            if (width > height * fillRatio) width = Math.round(height * fillRatio);

            // Otherwise shrink height
            else height = Math.round(width / fillRatio);

            // Set measured dimensions
            Log.d(TAG, "Measured dimensions set: " + width + "x " + height);
            // Example: a 4:3 ratio (1.333) with 1080x1920 available is portrait, so fillRatio is
            // 0.75; 1080 is not above 1440, so height becomes 1440 and the result is 1080x1440.
            setMeasuredDimension(width, height);
        }
    }
}
