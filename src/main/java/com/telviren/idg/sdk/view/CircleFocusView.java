/*
 * Draws a camera focus overlay: a centered circle whose diameter is 85% of the view height, with
 * the area around it filled. onDraw rebuilds the shared Path each frame, then paints the circle,
 * then the area outside it, and finally a solid color clipped to that outside area.
 */
package com.telviren.idg.sdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.telviren.idg.sdk.R;

public class CircleFocusView extends View {

    /**
     * Reused across draws and reset at the start of onDraw, so circles from earlier frames don't
     * accumulate.
     */
    public Path mPath;
    public Paint mTransparentPaint;
    public Paint mSemiBlackPaint;

    public CircleFocusView(Context context) {
        super(context);
        mPath = new Path();
        initPaints();
    }

    public CircleFocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPath = new Path();
        initPaints();
    }

    public CircleFocusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPath = new Path();
        initPaints();
    }

    private void initPaints() {
        mTransparentPaint = new Paint();
        mTransparentPaint.setColor(getResources().getColor(R.color.transparent));
        mTransparentPaint.setStrokeWidth(10f);
        mSemiBlackPaint = new Paint();
        mSemiBlackPaint.setColor(getResources().getColor(R.color.transparent));
        mSemiBlackPaint.setStrokeWidth(10f);
        mSemiBlackPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPath.reset();
        mPath.addCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, (float) (canvas.getHeight() * 0.85 / 2), Path.Direction.CW);
        // Inverse even-odd fill makes the path cover the region outside the circle, so drawPath
        // and clipPath below act on the surround, not the circle.
        mPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, (float) (canvas.getHeight() * 0.85 / 2), mTransparentPaint);
        canvas.drawPath(mPath, mSemiBlackPaint);
        canvas.clipPath(mPath);
        // Clipped to the outside region, this fills everything except the circle; for a
        // 1000-pixel-tall canvas the circle keeps radius 425.
        canvas.drawColor(getResources().getColor(R.color.md_blue));
    }

}
