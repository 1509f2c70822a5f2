/*
 * Drives the card check, the face scan and its payload, face detection with tracking and pose, and
 * one secure front-card capture, each through its Java entry point on drawn frames. frame() gives
 * black bitmaps with white rectangles, so every expected value traces back to pixel counts.
 * Settings, wrapper instances and library state are static and live across tests, so tearDown
 * resets them after each one.
 */
package ai.icenter.face3d.native_lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;

import com.telviren.idg.sdk.activity.VnptFrontActivity;
import com.telviren.idg.sdk.utils.SDKEnum;
import com.telviren.innovation.ai.cv.Core;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;

import app.ekyc.ui.FrontCardFragment;
import app.ekyc.ui2.EkycUtils;
import app.ekyc.ui2.SdkSettings;
import idg.api.IdgApiClient;
import idg.stub.IdentityServerStub;

/** The native stand-ins behind CardWrapper, Face3DWrapper, FaceDetection and Core, run from their Java entry points. */
@RunWith(RobolectricTestRunner.class)
public class NativeStandInTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read when JUnit builds the instance for each test, before the test changes them, so tearDown
     * can put them back.
     */
    private final int cameraApi = SdkSettings.cameraApi;
    private final String authorization = SdkSettings.authorization, baseUrl = IdgApiClient.baseUrl;
    private IdentityServerStub server;

    @After
    public void tearDown() {
        SdkSettings.isSecureMode = false;
        SdkSettings.token = "";
        SdkSettings.cameraApi = cameraApi;
        SdkSettings.authorization = authorization;
        IdgApiClient.baseUrl = baseUrl;
        if (server != null) server.stop();
        CardWrapper.deleteInstance();
        Face3DWrapper.deleteInstance();
        // freeLibrary runs only when handles exist; modelLoaded is cleared as well, so no library
        // state carries into the next test.
        if (Core.modelHandles != null) Core.freeLibrary();
        Core.modelLoaded = false;
    }

    /** A black w x h frame with white rectangles (left, top, right, bottom, in fours). */
    static Bitmap frame(int w, int h, int... rects) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLACK);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        // rects is read in fours, so a length that is not a multiple of four throws; with no rects
        // the frame stays all black.
        for (int i = 0; i < rects.length; i += 4) {
            new Canvas(bmp).drawRect(rects[i], rects[i + 1], rects[i + 2], rects[i + 3], white);
        }
        return bmp;
    }

    @Test
    public void cardValidationWantsCardProportionsAndContrast() {
        CardWrapper.createInstance(app);
        assertNotEquals(0, CardWrapper.handle);
        // 856 by 540 matches the card ratio 85.6/54 and the white half gives contrast; an
        // all-black frame of that size fails, and so does a square with the same half-white split.
        assertTrue(CardWrapper.validate(frame(856, 540, 0, 0, 428, 540), 0));
        assertFalse(CardWrapper.validate(frame(856, 540), 0));
        assertFalse(CardWrapper.validate(frame(540, 540, 0, 0, 270, 540), 0));
    }

    @Test
    public void faceScanReadsTheFramesAndSealsThePayload() {
        Face3DWrapper.createInstance(app, new Face3DConfig());
        assertEquals(Utils.MESSAGE.NO_FACE, Face3DWrapper.process(frame(200, 150)));
        assertEquals(Utils.MESSAGE.TOO_FAR, Face3DWrapper.process(frame(200, 150, 85, 60, 115, 90)));
        assertEquals(Utils.MESSAGE.FIT, Face3DWrapper.process(frame(200, 150, 50, 25, 150, 125)));
        // After three processed frames, the captured square covers 10000 of 30000 pixels, a share
        // of 1/3, centred at 100 of 200 and 75 of 150, both 0.5.
        Face3DWrapper.notifyCapture();
        // frames seen, then the capture: area share, centre x, centre y
        assertArrayEquals(new float[]{3, 1 / 3f, 0.5f, 0.5f}, Face3DWrapper.get3DScan(Face3DWrapper.handle), 0.02f);

        // Each payload is two Base64 parts split on a blank line; a step log lengthens only the
        // first part, which must decode to whole 16-byte blocks, while the second decodes to
        // exactly 256 bytes.
        String[] plain = Face3DWrapper.get3DScan().split("\n\n");
        String[] logged = Face3DWrapper.get3DScan(new StringBuilder("step 1\nstep 2")).split("\n\n");
        assertEquals(2, plain.length);
        assertEquals(2, logged.length);
        assertEquals(256, Base64.getDecoder().decode(plain[1]).length);
        assertEquals(256, Base64.getDecoder().decode(logged[1]).length);
        assertEquals(0, Base64.getDecoder().decode(plain[0]).length % 16);
        assertTrue(logged[0].length() > plain[0].length());
    }

    @Test
    public void faceDetectionFindsTheAreaInTheLetterboxedFrame() {
        Core.initLibrary(app);
        Core.Box box = Core.processLiveFace(frame(640, 480, 200, 120, 400, 360));
        // 640x480 goes in as 128x96 between 16 px bands; the box comes back in the frame's pixels
        assertEquals(640, Core.modelHandles[4]);
        assertEquals(480, Core.modelHandles[5]);
        // drawRect stops before its right and bottom edges, so the last white pixels of 200..400
        // by 120..360 sit at 399 and 359, which the box reports.
        assertArrayEquals(new int[]{200, 120, 399, 359}, box.getBox());
        assertNull(Core.processLiveFace(frame(640, 480, 0, 120, 200, 360)));
        // 352x288 goes in as 128x104, scaled by the width, so nothing is cut off at the sides
        int[] wide = Core.processLiveFace(frame(352, 288, 22, 44, 330, 244)).getBox();
        // 288 times 128/352 is 104.7, taken as 104; the rectangle from x 22 to 330 comes back as
        // 22 and 329.
        assertEquals(22, wide[0]);
        assertEquals(329, wide[2]);

        // With no earlier box the first one starts a track, the same box again does not, and null
        // ends the track, so the same box then starts another.
        assertTrue(Core.checkNewUser(box));
        assertFalse(Core.checkNewUser(box));
        assertFalse(Core.checkNewUser(null));
        assertTrue(Core.checkNewUser(box));

        assertTrue(Core.isValidPose(box, Core.FACE_STATES.STRAIGHT));
        assertFalse(Core.isValidPose(box, Core.FACE_STATES.TURN_LEFT));
        // most of the area on the left puts the nose left of the eyes
        Core.Box lopsided = Core.processLiveFace(frame(640, 480, 200, 120, 300, 360, 395, 120, 400, 360));
        assertTrue(Core.isValidPose(lopsided, Core.FACE_STATES.TURN_LEFT));
    }

    static void tap(View view) {
        // Runs main-thread work delayed by up to two seconds before clicking; performClick is true
        // only when a click listener ran, and the last idle runs what the click posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void secureNextSendsTheTokenAndPreviewsTheReturnedPixels() throws Exception {
        server = IdentityServerStub.start(0, Path.of("stubs/server/card-record.json"));
        IdgApiClient.baseUrl = server.baseUrl();
        SdkSettings.authorization = "Bearer test-token";
        // CAMERA1 makes the screen use the legacy camera fragment, whose camera receives the
        // preview frame below.
        SdkSettings.cameraApi = SDKEnum.CameraEnum.CAMERA1.getValue();
        SdkSettings.isSecureMode = true;
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        VnptFrontActivity activity = Robolectric.buildActivity(VnptFrontActivity.class, new Intent()).setup().get();
        tap(activity.helpFragment.understandButton);
        FrontCardFragment front = activity.frontFragment;
        // NV21 for 640 by 480: 307200 luma bytes in 40 px vertical stripes alternating 40 and 210,
        // then 153600 chroma bytes at neutral 128.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < nv21.length; i++) {
            nv21[i] = (byte) (i >= 640 * 480 ? 128 : (i % 640) / 40 % 2 == 0 ? 40 : 210);
        }
        shadowOf(activity.legacyCameraFragment.camera).invokePreviewCallback(nv21);
        tap(front.captureButton);
        tap(front.nextButton);

        assertTrue(SdkSettings.token.matches("[0-9a-f]{16}"));
        assertEquals(front.firstResult.getToken(), SdkSettings.token);
        assertNotEquals(front.secondResult.getToken(), SdkSettings.token);
        assertArrayEquals(EkycUtils.toProcessingInput(front.secondBitmap), front.secondResult.getArray());
        // Network steps run on the worker thread and come back through the main looper, so this
        // keeps idling it until the activity finishes or 30 seconds pass.
        for (long end = System.currentTimeMillis() + 30_000; !activity.isFinishing() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Bitmap preview = shadowOf(activity).getResultIntent().getParcelableExtra("FRONT_IMAGE");
        assertEquals(front.secondBitmap.getWidth(), preview.getWidth());
        assertEquals(front.secondBitmap.getHeight(), preview.getHeight());
        assertTrue(server.received().stream().anyMatch(r -> r.body().contains("\"token\":\"" + SdkSettings.token + "\"")));
    }
}
