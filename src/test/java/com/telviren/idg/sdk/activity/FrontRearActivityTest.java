/*
 * Drives the front and rear capture activities end to end under Robolectric, as an app would start
 * them. Each test begins from the static SdkSettings values set in setUp, a granted camera
 * permission and an IdentityServerStub that IdgApiClient is pointed at. A test pushes NV21 frames
 * through the shadow of the legacy camera and taps buttons only after idling the main looper past
 * the click guard. Then awaitResult polls the looper until the worker thread has finished the
 * activity, and hands back its result intent. IdentityActivityTest reuses awaitResult, so its
 * assertions on RESULT_OK and its printing apply there too.
 */
package com.telviren.idg.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Html;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import app.ekyc.ui.FrontCardFragment;
import app.ekyc.ui.HelpCardFragment;
import app.ekyc.ui.RearCaptureFragment;
import app.ekyc.ui2.SdkSettings;
import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.utils.SDKEnum;
import ekyc.core.common.internal.base.BaseIdentityActivity;
import idg.api.IdgApiClient;
import idg.stub.IdentityServerStub;

/**
 * The two capture activities started as an integrating app starts them, on the legacy camera's
 * shadow (frames fed with invokePreviewCallback) and the identity-server stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class FrontRearActivityTest {

    /**
     * The application whose permissions the shadow grants or denies; every activity built by start
     * runs in it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced by each startServer call; tearDown stops whichever instance is current at the end.
     */
    private IdentityServerStub server;

    @Before
    public void setUp() throws Exception {
        // SdkSettings fields are static and outlive a test, so every setting these tests change is
        // reassigned here; CAMERA1 selects the legacy camera fragment whose camera the helpers
        // feed.
        SdkSettings.cameraApi = SDKEnum.CameraEnum.CAMERA1.getValue();
        SdkSettings.documentType = SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue();
        SdkSettings.language = SDKEnum.LanguageEnum.VIETNAMESE.getValue();
        SdkSettings.isOfflineMode = false;
        SdkSettings.validateCard = false;
        SdkSettings.authorization = "Bearer test-token";
        // Granted by default; deniedCameraAsksAgainThenPointsToTheSettings overrides this before
        // building its activity.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The default record answers for an identity card; the passport half of the first test
        // swaps in its own record.
        startServer(Path.of("stubs/server/card-record.json"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void startServer(Path record) throws Exception {
        // The port is passed as 0 and the URL is read back from the stub, and IdgApiClient.baseUrl
        // is static, so every later request from the client goes to this instance.
        server = IdentityServerStub.start(0, record);
        IdgApiClient.baseUrl = server.baseUrl();
    }

    /** A 640x480 NV21 preview frame: dark and light vertical stripes, or one grey. */
    static byte[] frame(boolean stripes) {
        // NV21 is a full-size luma plane followed by interleaved chroma at a quarter of the pixels
        // per channel, so 640*480 + 640*480/2 = 460800 bytes.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < nv21.length; i++) {
            // Chroma bytes (index 307200 and up) and the plain frame get the neutral 128; for luma
            // the column x = i % 640 picks a 40-pixel stripe, so x = 0..39 is stripe 0 and dark
            // (40), x = 40..79 is stripe 1 and light (210), giving 16 alternating stripes per row.
            nv21[i] = (byte) (i >= 640 * 480 || !stripes ? 128 : (i % 640) / 40 % 2 == 0 ? 40 : 210);
        }
        return nv21;
    }

    /** Taps after the double-tap guard's interval has passed. */
    static void tap(View view) {
        // Advances the main looper's clock by two seconds before clicking; performClick returns
        // true only when a click listener was set, so a view without one fails here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(view.performClick());
        // Runs whatever the click posted, so the caller's next assertion sees its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void capture(BaseIdentityActivity activity, View captureButton, boolean stripes) {
        // The frame goes to the preview callback the fragment registered on the camera, which must
        // happen before the tap so the capture has a frame to take.
        shadowOf(activity.legacyCameraFragment.camera).invokePreviewCallback(frame(stripes));
        tap(captureButton);
    }

    static void clickDialog(int which) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the worker thread's steps have finished the activity. */
    static Intent awaitResult(Activity activity) throws InterruptedException {
        // Waits up to 30 seconds of real time, idling the main looper on each round so work the
        // background thread posts to it can run, and sleeping 20 ms so that thread gets time.
        for (long end = System.currentTimeMillis() + 30_000; !activity.isFinishing() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Fails here when the deadline ran out before the activity finished, ahead of reading any
        // result.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // Prints every extra so a run shows the full result the activity handed back.
        for (String key : result.getExtras().keySet()) {
            System.out.println(activity.getClass().getSimpleName() + " returned " + key + " = " + result.getExtras().get(key));
        }
        return result;
    }

    static <T extends Activity> T start(Class<T> type) {
        // setup() takes the activity through create, start, resume and visible, so fragments it
        // adds while starting are attached when this returns.
        return Robolectric.buildActivity(type, new Intent()).setup().get();
    }

    /** Guide, Understand, capture, preview, Next: the front flow up to its result. */
    private Intent runFront(int guide) throws InterruptedException {
        // guide is the drawable the help screen must show for the current documentType and
        // language.
        VnptFrontActivity activity = start(VnptFrontActivity.class);
        assertEquals(guide, HelpCardFragment.imageResId);
        tap(activity.helpFragment.understandButton);
        FrontCardFragment front = activity.frontFragment;
        assertTrue(front.isResumed());
        capture(activity, front.captureButton, true);
        // A striped frame plus the capture tap moves the fragment to FRONT_STOP, enabling Next and
        // showing Repeat.
        assertEquals(FrontCardFragment.CaptureState.FRONT_STOP, front.state);
        assertTrue(front.nextButton.isEnabled());
        assertEquals(View.VISIBLE, front.repeatButton.getVisibility());
        tap(front.nextButton);
        // (?s) lets .* span earlier lines of logBuffer; the pattern demands that the Next click's
        // entry, with a number between screen and event name, is the last line written.
        assertTrue(SdkSettings.logBuffer.toString().matches("(?s).*\\nPreviewFrontScreen_\\d+_OnClick_btnNext\\n"));
        return awaitResult(activity);
    }

    @Test
    public void frontOnlineForAnIdentityCardAndAPassport() throws Exception {
        Intent card = runFront(R.drawable.guide_cmt);
        assertTrue(card.getStringExtra("INFO_RESULT").contains("\"079301004217\""));
        assertTrue(card.getStringExtra("LIVENESS_CARD_FRONT_RESULT").contains("\"success\""));
        // 64 characters is the length of a SHA-256 digest in hex.
        assertEquals(64, card.getStringExtra("HASH_FRONT").length());
        assertNotNull(card.getParcelableExtra("FRONT_IMAGE"));
        // DOCUMENT_TYPE is 1 here and 2 for the passport below, the type_id each record carries.
        assertEquals(1, card.getIntExtra("DOCUMENT_TYPE", 0));
        assertEquals("Done", card.getStringExtra("LAST_STEP"));
        assertFalse(card.getStringExtra("CLIENT_SESSION_RESULT").isEmpty());

        // The passport run needs its own record, so the stub is restarted on a temporary file and
        // startServer repoints the client.
        server.stop();
        Path passport = Files.createTempFile("passport", ".json");
        Files.writeString(passport, "{\"type_id\": 2, \"id\": \"C7654321\", \"name\": \"NGUYEN VAN AN\"}");
        startServer(passport);
        SdkSettings.documentType = SDKEnum.DocumentTypeEnum.PASSPORT.getValue();
        // Passport with English selects guide_hochieu_en, which runFront asserts on the help
        // screen.
        SdkSettings.language = SDKEnum.LanguageEnum.ENGLISH.getValue();
        Intent book = runFront(R.drawable.guide_hochieu_en);
        assertTrue(book.getStringExtra("INFO_RESULT").contains("\"C7654321\""));
        assertEquals(2, book.getIntExtra("DOCUMENT_TYPE", 0));
    }

    @Test
    public void frontWithTheServerStoppedReturnsEmptyReplies() throws Exception {
        // With nothing listening, the flow still finishes with RESULT_OK, and the server-backed
        // extras come back as empty strings rather than absent.
        server.stop();
        Intent result = runFront(R.drawable.guide_cmt);
        assertEquals("", result.getStringExtra("INFO_RESULT"));
        assertEquals("", result.getStringExtra("LIVENESS_CARD_FRONT_RESULT"));
        assertEquals("", result.getStringExtra("HASH_FRONT"));
    }

    @Test
    public void offlineStartsWithTheDocumentChoice() {
        SdkSettings.isOfflineMode = true;
        VnptFrontActivity activity = start(VnptFrontActivity.class);
        // In offline mode the document selector is the first fragment in uiContainer, ahead of the
        // help screen.
        assertSame(activity.documentSelector, activity.getSupportFragmentManager().findFragmentById(R.id.uiContainer));
        tap(activity.documentSelector.getView().findViewById(R.id.btnPassport));
        // Choosing passport writes documentType; language is still Vietnamese from setUp, so the
        // plain guide_hochieu is shown.
        assertEquals(SDKEnum.DocumentTypeEnum.PASSPORT.getValue(), (int) SdkSettings.documentType);
        assertEquals(R.drawable.guide_hochieu, HelpCardFragment.imageResId);
        tap(activity.helpFragment.understandButton);
        FrontCardFragment front = activity.frontFragment;
        // The string resource holds HTML, so it is converted the same way before comparing with
        // the label's plain text.
        assertEquals(Html.fromHtml(activity.getString(R.string.str_thong_tin_ho_chieu), Html.FROM_HTML_MODE_COMPACT).toString(),
                front.guideTopText.getText().toString());
        capture(activity, front.captureButton, true);
        assertEquals(FrontCardFragment.CaptureState.FRONT_STOP, front.state);
    }

    @Test
    public void repeatRetrySheetForceExitAndBackDialog() {
        VnptFrontActivity activity = start(VnptFrontActivity.class);
        tap(activity.helpFragment.understandButton);
        FrontCardFragment front = activity.frontFragment;
        capture(activity, front.captureButton, true);
        // Repeat returns to FRONT and disables Next; the click guard it arms is still active right
        // after the tap.
        tap(front.repeatButton);
        assertTrue(front.isClickBlocked());
        assertEquals(FrontCardFragment.CaptureState.FRONT, front.state);
        assertFalse(front.nextButton.isEnabled());

        // With validation on, a single-grey frame does not pass: the retry sheet appears and the
        // state stays FRONT.
        SdkSettings.validateCard = true;
        capture(activity, front.captureButton, false);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertNotNull(sheet.findViewById(R.id.tvRetry));
        assertEquals(FrontCardFragment.CaptureState.FRONT, front.state);

        // Force exit ends the activity with RESULT_CANCELED.
        tap(front.forceExitButton);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        VnptFrontActivity second = start(VnptFrontActivity.class);
        // On a fresh activity, back shows a confirmation dialog whose positive button finishes it.
        second.onBackPressed();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(second.isFinishing());
    }

    @Test
    public void deniedCameraAsksAgainThenPointsToTheSettings() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        VnptFrontActivity activity = start(VnptFrontActivity.class);
        // With the permission denied, the activity requests CAMERA as soon as it starts.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        String[] asked = {Manifest.permission.CAMERA};
        int[] denied = {PackageManager.PERMISSION_DENIED};

        // While the rationale flag is set, a denial brings the request_permission explanation
        // dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity.onRequestPermissionsResult(20190, asked, denied);
        assertEquals(activity.getString(R.string.request_permission),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Once the flag is cleared, a denial shows request_permission_denied instead, and its
        // negative button finishes the activity.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        activity.onRequestPermissionsResult(20190, asked, denied);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.request_permission_denied), shadowOf(settings).getMessage().toString());
        settings.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rearOfACardReturnsItsLivenessAndTheBackDialogCancels() throws Exception {
        // The rear activity opens straight on its capture fragment, with no help screen to pass.
        VnptRearActivity activity = start(VnptRearActivity.class);
        RearCaptureFragment rear = (RearCaptureFragment) activity.uiFragment;
        capture(activity, rear.captureButton, true);
        // A striped frame plus the tap stops on REAR_STOP, ready for Next.
        assertEquals(RearCaptureFragment.CardSide.REAR_STOP, rear.side);
        tap(rear.nextButton);
        Intent result = awaitResult(activity);
        assertTrue(result.getStringExtra("LIVENESS_CARD_REAR_RESULT").contains("\"success\""));
        assertEquals(64, result.getStringExtra("HASH_REAR").length());
        assertNotNull(result.getParcelableExtra("REAR_IMAGE"));
        assertFalse(result.getStringExtra("CLIENT_SESSION_RESULT").isEmpty());

        VnptRearActivity second = start(VnptRearActivity.class);
        // Backing out and confirming finishes with RESULT_CANCELED, unlike the front case, which
        // only checks finishing.
        second.onBackPressed();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(second.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(second).getResultCode());
    }
}
