/*
 * Runs VnptIdentityActivity through its front, rear and portrait steps under Robolectric, against
 * an IdentityServerStub and the legacy camera's shadow. start builds the activity and taps
 * Understand, after which shoot feeds one synthetic frame and taps Capture and Next for each step.
 * The worker thread's output is awaited with waitUntil, which alternates real sleeps with
 * main-looper time until a condition on the result fragments' views holds. Tests that finish the
 * activity read its intent through FrontRearActivityTest.awaitResult. Static settings set here
 * persist between tests, so setUp reassigns the common ones, and the custom-endpoint test restores
 * its own in a finally block.
 */
package com.telviren.idg.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.utils.SDKEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.ekyc.ui.PortraitCaptureFragment;
import app.ekyc.ui.ResultFragment;
import app.ekyc.ui2.SdkSettings;
import idg.api.IdgApiClient;
import idg.stub.IdentityServerStub;
import idg.ui2.EndpointUrls;

/** The identity flow as an app starts it, against the server stand-in and the camera's shadow. */
@RunWith(RobolectricTestRunner.class)
public class IdentityActivityTest {
    /**
     * Holds the per-test record files, removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Replaced by serve; tearDown stops the current instance.
     */
    IdentityServerStub server;
    /**
     * The activity under test, assigned by start.
     */
    VnptIdentityActivity a;
    /**
     * Preview size read from the legacy camera fragment, so synthetic frames have exactly the size
     * its callback expects.
     */
    int width, height;

    @Before
    public void setUp() throws Exception {
        // The stub is started before the settings; serve stops any earlier instance before
        // replacing it.
        serve(Path.of("stubs/server/card-record.json"));
        SdkSettings.authorization = "Bearer test";
        SdkSettings.cameraApi = SDKEnum.CameraEnum.CAMERA1.getValue();
        SdkSettings.documentType = SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue();
        SdkSettings.sdkVersion = SDKEnum.VersionSDKEnum.STANDARD.getValue();
        SdkSettings.isShowResult = true;
        // The chained assignment gives both qrCodeMode and identityType 0; the QR test sets both
        // otherwise.
        SdkSettings.qrCodeMode = SdkSettings.identityType = 0;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void serve(Path record) throws Exception {
        if (server != null) server.stop();
        server = IdentityServerStub.start(0, record);
        IdgApiClient.baseUrl = server.baseUrl();
    }

    void start() {
        a = Robolectric.buildActivity(VnptIdentityActivity.class).setup().get();
        width = a.legacyCameraFragment.previewWidth;
        height = a.legacyCameraFragment.previewHeight;
        // Passes the help screen, so the first shoot lands on the front capture.
        click(R.id.btnUnderstand);
    }

    /** An NV21 frame: a left-to-right grey ramp, one grey, or a bright square covering share of it. */
    byte[] frame(String kind, double share) {
        // width*height luma bytes plus half as many chroma bytes, with the chroma set to the
        // neutral 128.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        // share is a fraction of the frame's area: on a 640x480 preview, 0.04 gives side =
        // sqrt(12288) = 110, and 0 gives side 0, where no pixel is inside, since |dx| < 0 never
        // holds.
        int side = (int) Math.sqrt(share * width * height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean in = Math.abs(x - width / 2) < side / 2 && Math.abs(y - height / 2) < side / 2;
                // ramp ignores share and runs 20 + 200*x/width in integer math, from 20 at the
                // left to 219 at x = width - 1; otherwise the square is 230 on a 30 background.
                nv21[y * width + x] = (byte) (kind.equals("ramp") ? 20 + 200 * x / width : in ? 230 : 30);
            }
        }
        return nv21;
    }

    void click(int id) {
        // Moves the main looper 1.1 seconds forward before each click so the guard armed by the
        // previous tap has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Feeds the frame to the camera, then takes the picture and confirms it. */
    void shoot(byte[] frame) {
        // The frame must reach the preview callback before Capture, and Next confirms the taken
        // picture, moving to the next step.
        shadowOf(a.legacyCameraFragment.camera).invokePreviewCallback(frame);
        click(R.id.btnCapture);
        click(R.id.btnNext);
    }

    void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of 20 ms real sleep plus 100 ms of looper time; the condition is
        // checked once more in the assert, so success on the last round still counts.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    String text(TextView view) {
        // A null view reads as "", so a view not yet bound just compares unequal inside waitUntil.
        return view == null ? "" : view.getText().toString();
    }

    /** What the activity returned, printed as the README's start command shows it. */
    Intent returned() throws InterruptedException {
        // Fails unless the activity finished with RESULT_OK, and prints every extra.
        return FrontRearActivityTest.awaitResult(a);
    }

    Intent exit() throws InterruptedException {
        // The exit button on the secondary result screen is what finishes the activity after a
        // shown result.
        a.secondaryResultFragment.exitButton.performClick();
        return returned();
    }

    @Test
    public void identityCardGoesFrontRearPortraitToTheTabbedResult() throws Exception {
        start();
        // Three ramp shots are the front, the rear and the portrait, in that order.
        shoot(frame("ramp", 0));
        shoot(frame("ramp", 0));
        shoot(frame("ramp", 0));
        ResultFragment result = a.resultFragment;
        waitUntil(() -> text(result.addFaceText).equals(a.getString(R.string.ekyc_add_face_success)));
        // The tab title reports the validation count derived from the default record.
        waitUntil(() -> String.valueOf(a.secondaryResultFragment.tabLayout.getTabAt(1).getText()).equals("Validation: 5/10"));
        assertEquals("TRẦN THỊ MINH THƯ", text(result.rootView.findViewById(R.id.tv_name)));
        // The icon's resource tells which mark the name probability produced.
        assertEquals(R.mipmap.ic_correct, shadowOf(result.nameProbIcon.getDrawable()).getCreatedFromResId());
        assertEquals(a.getString(R.string.ekyc_compare_match), text(result.compareResultText));
        assertTrue(a.verified);
        Intent intent = exit();
        assertTrue(intent.getStringExtra("INFO_RESULT").contains("079301004217"));
        assertTrue(intent.getStringExtra("LIVENESS_FACE_RESULT").contains("success"));
        assertFalse(intent.getStringExtra("HASH_REAR").isEmpty());
        // The returned session is the one the client kept in SdkSettings.
        assertEquals(SdkSettings.clientSession, intent.getStringExtra("CLIENT_SESSION_RESULT"));
    }

    @Test
    public void passportSkipsTheRearAndShowsThePassportPanel() throws Exception {
        Path record = folder.newFile("passport.json").toPath();
        // A passport record with each probability and date field set, so the passport panel's rows
        // have values to show.
        Files.writeString(record, "{\"type_id\": 2, \"id\": \"C1234567\", \"id_probs\": [0.99], \"name\": \"LE VAN AN\","
                + " \"name_prob\": 0.99, \"birth_day\": \"01/02/1990\", \"valid_date\": \"01/02/2031\", \"issue_date\": \"01/02/2021\"}");
        serve(record);
        SdkSettings.documentType = SDKEnum.DocumentTypeEnum.PASSPORT.getValue();
        start();
        // Only two shots: a passport has no rear step, so the second one is the portrait.
        shoot(frame("ramp", 0));
        shoot(frame("ramp", 0));
        waitUntil(() -> a.resultFragment.passportLayout != null && text(a.resultFragment.rootView.findViewById(R.id.tv_name_passport)).equals("LE VAN AN"));
        assertEquals(View.VISIBLE, a.resultFragment.passportLayout.getVisibility());
        assertEquals(View.GONE, a.resultFragment.identityLayout.getVisibility());
        assertEquals("01/02/2021", text(a.resultFragment.rootView.findViewById(R.id.tv_issue_date_passport)));
        // No rear image was taken, so its hash comes back empty.
        assertEquals("", exit().getStringExtra("HASH_REAR"));
    }

    @Test
    public void withoutDebugTheResultComesStraightBack() throws Exception {
        // Without the result screens the activity finishes while the portrait capture fragment is
        // still in uiContainer.
        SdkSettings.isShowResult = false;
        start();
        shoot(frame("ramp", 0));
        shoot(frame("ramp", 0));
        shoot(frame("ramp", 0));
        waitUntil(a::isFinishing);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.uiContainer) instanceof PortraitCaptureFragment);
        // The add-face reply is returned as the stub sent it.
        assertTrue(returned().getStringExtra("ADD_FACE_RESULT").contains("IDG-00000000"));
    }

    @Test
    public void addFaceThatCannotConnectIsNoTimeout() throws Exception {
        SdkSettings.isShowResult = false;
        // Starting and then stopping a stub yields a URL with nothing listening on it.
        IdentityServerStub closed = IdentityServerStub.start(0, Path.of("stubs/server/card-record.json"));
        closed.stop();
        // Custom endpoints send only add-face there; the empty custom URLs fall back, so every
        // other call still reaches the live stub.
        SdkSettings.useCustomEndpoints = true;
        EndpointUrls.addFaceUrl = closed.baseUrl() + "/face-service/face/add";
        try {
            start();
            shoot(frame("ramp", 0));
            shoot(frame("ramp", 0));
            shoot(frame("ramp", 0));
            waitUntil(a::isFinishing);
            Intent intent = returned();
            // A refused connection leaves ADD_FACE_RESULT empty and adds no NETWORK_PROBLEM extra.
            assertEquals("", intent.getStringExtra("ADD_FACE_RESULT"));
            assertFalse(intent.hasExtra("NETWORK_PROBLEM"));
        } finally {
            // These statics are not reset in setUp, so they are restored here even when the test
            // fails.
            SdkSettings.useCustomEndpoints = false;
            EndpointUrls.addFaceUrl = "";
        }
    }

    @Test
    public void ccgcWithQrModeScansTheQrAndMatchesItOnItsTab() throws Exception {
        SdkSettings.qrCodeMode = SDKEnum.ActiveQRCode.YES.getValue();
        SdkSettings.identityType = SDKEnum.TypeIdentity.CCGC.getValue();
        start();
        shoot(frame("ramp", 0));
        shoot(frame("ramp", 0));
        // The code carries the record's id and name and goes straight to handleResult, skipping
        // decoding; the two shoots before it were the front and rear.
        a.qrCodeFragment.handleResult(new Result("079301004217||TRẦN THỊ MINH THƯ|14031993", null, null, BarcodeFormat.QR_CODE));
        // Accepting the first code moves on to the portrait step taken by the next shoot.
        a.qrCodeFragment.resultDialog.findViewById(R.id.btnAccept).performClick();
        shoot(frame("ramp", 0));
        waitUntil(() -> text(a.resultFragment.qrResultText).equals(a.getString(R.string.ekyc_result_ocr_match_qrcode)));
        // QR mode adds a third tab to the result screen.
        assertEquals(3, a.secondaryResultFragment.tabLayout.getTabCount());
        a.qrCodeFragment.handleResult(new Result("001099000001||PHAM THI BINH|01021990", null, null, BarcodeFormat.QR_CODE));
        a.qrCodeFragment.resultDialog.findViewById(R.id.btnAccept).performClick();
        // A code accepted while the result is showing leaves the secondary result screen in place.
        assertEquals(a.secondaryResultFragment, a.getSupportFragmentManager().findFragmentById(R.id.uiContainer));
        // the scanner's own decoding, on a phone's back camera: after a code is accepted, the next is read too
        Camera.CameraInfo back = new Camera.CameraInfo();
        // Camera 0 is registered as a back camera mounted at 90 degrees, the orientation qrFrame
        // draws the code for.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera camera = a.legacyCameraFragment.camera;
        // The first code's name differs from the card's, and each is read anyway, checking that
        // accepting one code lets the scanner take the next.
        for (String code : new String[]{"079301004217||X|14031993", "001099000001||PHAM THI BINH|01021990"}) {
            a.qrCodeFragment.scannerView.onPreviewFrame(qrFrame(code, camera), camera);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(code, a.qrCodeFragment.lastScannedCode);
            a.qrCodeFragment.resultDialog.findViewById(R.id.btnAccept).performClick();
        }
    }

    /**
     * A camera frame with the text as a QR code where the scanner reads: the middle of its framing
     * rect, in the frame that it turns a quarter for the portrait screen.
     */
    byte[] qrFrame(String text, Camera camera) throws Exception {
        // The preview size comes from the camera's parameters, with w and h in the sensor's
        // orientation.
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        // A 120x120 matrix, drawn one pixel per cell.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 120, 120);
        // The framing rect is asked for a portrait preview, hence h and w swapped.
        Rect read = a.qrCodeFragment.scannerView.getFramingRectInPreview(h, w);
        // Rotates the rect's centre from portrait into the sensor frame (x = cy, y = h - cx) and
        // subtracts half the code size: on a 640x480 sensor a centre of (240, 320) gives left 260
        // and top 180.
        int left = read.centerY() - 60, top = h - read.centerX() - 60;
        byte[] nv21 = new byte[w * h * 3 / 2];
        // The whole buffer starts at 128 so chroma stays neutral; the loop then overwrites every
        // luma byte.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Only set matrix cells inside the placed square are black; everything else is
                // white, which leaves a light border around the code.
                boolean dark = x >= left && y >= top && x < left + 120 && y < top + 120 && code.get(x - left, y - top);
                nv21[y * w + x] = (byte) (dark ? 0 : 255);
            }
        }
        return nv21;
    }

    @Test
    public void advancedFaceStepScansInThreeDimensions() throws Exception {
        // ADVANCED replaces the plain portrait capture with the oval scan fed below.
        SdkSettings.sdkVersion = SDKEnum.VersionSDKEnum.ADVANCED.getValue();
        start();
        shoot(frame("ramp", 0));
        shoot(frame("ramp", 0));
        String[] feedback = {a.getString(R.string.ekyc_feedback_frame_your_face), a.getString(R.string.ekyc_feedback_move_phone_closer),
                a.getString(R.string.ekyc_feedback_hold_steady)};
        // Each share is paired with the feedback at the same index: no face, a small square to
        // move closer to, a large one to hold steady.
        double[] shares = {0, 0.04, 0.3};
        for (int i = 0; i < shares.length; i++) {
            shadowOf(a.legacyCameraFragment.camera).invokePreviewCallback(frame("square", shares[i]));
            String want = feedback[i];
            // want is copied into an effectively final local so the lambda can capture it.
            waitUntil(() -> text(a.ovalFragment.feedbackText).equals(want));
        }
        // fitting frames give the far capture (mode 1) and then the near one (mode 2): two captures in the scan
        waitUntil(() -> a.ovalFragment.mode == 2);
        waitUntil(() -> text(a.resultFragment.livenessText).equals("Real face"));
        // received() keeps every request, so the body of the 3D liveness call can be checked.
        assertTrue(server.received().stream().anyMatch(r -> r.uri().contains("liveness-3d") && r.body().contains("scan3d")));
        // faceLiveness keeps the 3D liveness reply the activity received.
        assertTrue(a.faceLiveness.contains("\"points\":7"));
    }

    @Test
    public void oneColourPortraitFailsInRedWithoutAddingTheFace() throws Exception {
        Path record = folder.newFile("expired.json").toPath();
        // An expired record with a date-of-birth mismatch flag and no id_probs.
        Files.writeString(record, "{\"type_id\": 1, \"id\": \"001099000001\", \"name\": \"PHAM THI BINH\","
                + " \"valid_date\": \"01/02/2020\", \"dob_mismatch\": true}");
        serve(record);
        start();
        shoot(frame("ramp", 0));
        shoot(frame("ramp", 0));
        // A square of share 0 is a uniform 30 frame: the one-colour portrait.
        shoot(frame("square", 0));
        waitUntil(() -> text(a.resultFragment.addFaceText).equals(a.getString(R.string.ekyc_add_face_fail)));
        waitUntil(() -> text(a.idInfoFragment.validityText).equals(a.getString(R.string.rs_het_han)));
        // The same red is expected on the validation, liveness and compare texts.
        int red = a.getColor(R.color.md_red_600);
        assertTrue(text(a.idInfoFragment.validationText).contains(a.getString(R.string.id_not_match_dob)));
        // a reply with no id_probs leaves the id row unknown
        assertEquals(a.getString(R.string.unknown_msg), text(a.resultFragment.rootView.findViewById(R.id.tv_id)));
        assertEquals(red, a.idInfoFragment.validationText.getCurrentTextColor());
        assertEquals(red, a.resultFragment.livenessText.getCurrentTextColor());
        assertEquals(red, a.resultFragment.compareResultText.getCurrentTextColor());
        assertFalse(a.verified);
        // No add-face request was sent, matching verified being false.
        assertFalse(server.received().stream().anyMatch(r -> r.uri().contains("face/add")));
    }
}
