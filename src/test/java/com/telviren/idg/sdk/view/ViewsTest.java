/*
 * Checks small views and helpers built on the Robolectric application: the texture view's aspect
 * fitting, the circle overlay's drawing, the scanner view's frame capture, random strings, message
 * lookup by code and the YUV converter's setup.
 */
package com.telviren.idg.sdk.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ai.icenter.face3d.native_lib.Utils;
import app.ekyc.ui2.YuvToRgbConverter;
import util.random.RandomStrings;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void autoFitTextureKeepsItsAspectRatio() {
        AutoFitTextureViewV2 view = new AutoFitTextureViewV2(context);
        view.setAspectRatio(4, 3);
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        assertEquals(1080, view.getMeasuredWidth());
        // With 4:3 and an exact 1080x1920 spec, the width is kept and the height becomes 1080 * 4
        // / 3 = 1440.
        assertEquals(1440, view.getMeasuredHeight());
        view.setAspectRatio(0, 3);
        // A zero width is ignored, so the earlier 4/3 ratio stays.
        assertEquals(4f / 3, view.aspectRatio, 1e-6);
    }

    @Test
    public void circleFocusDimsTheSurroundAndLeavesTheCircleClear() {
        CircleFocusView view = new CircleFocusView(context);
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The centre of the 200x100 bitmap stays transparent; the corner pixel carries md_blue's
        // alpha, and its blue may differ by 2 after blending.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(100, 50));
        int dim = context.getColor(com.telviren.idg.sdk.R.color.md_blue);
        int surround = bitmap.getPixel(2, 2);
        assertEquals(Color.alpha(dim), Color.alpha(surround));
        assertEquals(Color.blue(dim), Color.blue(surround), 2);
    }

    @Test
    public void scannerKeepsTheLastFrameAndCamera() {
        MyZXingScannerView view = new MyZXingScannerView(context);
        assertNull(view.getImageData());
        // Camera.open returns a shadow camera here, so no device is needed.
        Camera camera = Camera.open();
        byte[] frame = {1, 2, 3};
        view.onPreviewFrame(frame, camera);
        // onPreviewFrame keeps the last frame's bytes and the camera it came from.
        assertArrayEquals(frame, view.getImageData());
        assertSame(camera, view.getCamera());
    }

    @Test
    public void randomStringsAreLettersAndDigitsOfTheGivenLength() {
        String s = RandomStrings.randomString(64);
        assertEquals(64, s.length());
        assertTrue(s.matches("[A-Za-z0-9]+"));
        // Length 0 gives an empty string.
        assertEquals("", RandomStrings.randomString(0));
    }

    @Test
    public void messagesAreLookedUpByCode() {
        assertEquals(Utils.MESSAGE.TOO_FAR, Utils.MESSAGE.valueOf(2));
        // An unknown code returns null rather than throwing.
        assertNull(Utils.MESSAGE.valueOf(11));
    }

    @Test
    public void yuvConverterIsMadeOnAContext() {
        YuvToRgbConverter converter = new YuvToRgbConverter(context);
        assertNotNull(converter.yuvToRgbScript);
        // pixelCount is -1 until a conversion has run.
        assertEquals(-1, converter.pixelCount);
    }
}
