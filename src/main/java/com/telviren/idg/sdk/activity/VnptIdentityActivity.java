/*
 * Drives the identity capture by swapping screens in uiContainer while one camera fragment stays
 * in cameraContainer. Each capture callback copies its bitmap and posts the upload to handler, so
 * uploads run in capture order. Every request goes through call, which turns failures into "" and,
 * after a timeout, skips all later requests. Once the face is captured, verify stores each raw
 * reply in a field and fills customerInfo from them. The UI-thread tasks then show the result
 * tabs, derive verified, optionally add the face, and sendResult hands the replies back.
 */
package com.telviren.idg.sdk.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import ai.icenter.face3d.native_lib.Face3DConfig;
import ai.icenter.face3d.native_lib.Face3DWrapper;
import ai.icenter.face3d.native_lib.Utils;

import app.ekyc.ui.BaseCaptureFragment;
import app.ekyc.ui.Camera2Fragment;
import app.ekyc.ui.DocumentPhotoUpdater;
import app.ekyc.ui.ErrorTextUpdater;
import app.ekyc.ui.ExpiryStatusUpdater;
import app.ekyc.ui.FrontCardFragment;
import app.ekyc.ui.HelpCardFragment;
import app.ekyc.ui.IdInfoFragment;
import app.ekyc.ui.LegacyCameraFragment;
import app.ekyc.ui.MainResultFragment;
import app.ekyc.ui.PortraitCaptureFragment;
import app.ekyc.ui.QrCodeFragment;
import app.ekyc.ui.QrMatchUpdater;
import app.ekyc.ui.QualityResultTask;
import app.ekyc.ui.RearCaptureFragment;
import app.ekyc.ui.ResultFragment;
import app.ekyc.ui.SuccessResponseHandler;
import app.ekyc.ui.ValidNoticeRunnable;
import app.ekyc.ui.ValidationNoticeRunnable;
import app.ekyc.ui.VersionInfoUpdater;
import app.ekyc.ui2.EkycUtils;
import app.ekyc.ui2.SdkSettings;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.model.CustomerInformation;
import com.telviren.idg.sdk.utils.SDKEnum;

import ekyc.core.common.internal.base.BaseIdentityActivity;
import idg.api.IdgApiClient;
import sdk.ekyc.ui.LayoutHeights;
import sdk.ekyc.ui.OvalFaceFragment;
import sdk.ekyc.ui.callback.FaceScanListener;
import sdk.ekyc.ui.callback.FeedbackListener;
import util.random.Encryptor;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The whole identity flow: guide, front, rear (identity and military cards), QR scan (CCGC with QR
 * mode), then the face (portrait for STANDARD, the oval 3D scan for ADVANCED). Each capture's
 * upload is posted on handler in capture order; after the face the checks run there too, and the
 * result screen and CompleteTask come back on the UI thread. Exit returns the raw replies.
 */
public class VnptIdentityActivity extends BaseIdentityActivity implements HelpCardFragment.UnderstandListener,
        FrontCardFragment.CaptureListener, RearCaptureFragment.CaptureCallback, QrCodeFragment.QrDialogListener,
        PortraitCaptureFragment.PortraitListener, FeedbackListener, FaceScanListener,
        ResultFragment.ExitListener, MainResultFragment.ResultListener {

    /**
     * The oval screen's camera frames are taken this often.
     */
    public static final long FRAME_INTERVAL = 100;
    /**
     * The oval screen hides its feedback this long while the near step begins.
     */
    public static final long NEAR_STEP_DELAY = 2000;

    /**
     * Filled by verify from the OCR, compare, liveness and mask replies; CompleteTask reads its
     * four success flags to decide verified, and AddFaceTask sends it to addFace.
     */
    public CustomerInformation customerInfo = new CustomerInformation();
    /**
     * The verification result: true only when OCR, compare, liveness and mask all passed.
     */
    public boolean verified;
    /**
     * When set, CompleteTask's add-face step sends nothing and addFaceResult stays as it is.
     */
    public boolean skipFaceAdd;
    /**
     * Stays "" unless addFace returns: skipFaceAdd, a failed verification or any add-face
     * exception all leave it as it was, and sendResult returns it as ADD_FACE_RESULT.
     */
    public String addFaceResult = "";
    /**
     * Set by a request timeout; every later request is then skipped. sendResult reports it.
     */
    public boolean timedOut;

    /**
     * Raw reply text of each check, "" when the request failed or was skipped; cardRearLiveness
     * also stays "" when card liveness is off or there is no back image.
     */
    public String infoResult = "", cardFrontLiveness = "", cardRearLiveness = "";
    /**
     * These are parsed with okObject, so an empty or unparsable reply counts as a failed check
     * rather than an error.
     */
    public String compareResult = "", faceLiveness = "", maskedResult = "";

    /**
     * Set only on the ADVANCED face step; onFaceMessage and onModeChanged call it directly, so
     * they depend on showFaceStep having run first.
     */
    public OvalFaceFragment ovalFragment;
    /**
     * farBitmap is the first FIT frame and nearBitmap the second; once nearBitmap is set the frame
     * pump stops and onPictureTaken ignores further frames.
     */
    public Bitmap farBitmap, nearBitmap;
    /**
     * Main-looper handler used only to schedule framePump, apart from handler, which carries the
     * uploads and checks.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());

    @Override
    public int getLayoutId() {
        return R.layout.activity_vnpt_identity;
    }

    /**
     * Asks for the camera permission, builds the screens and callbacks once for reuse, adds
     * exactly one camera fragment and then the first screen.
     */
    @Override
    public void init() {
        // The request is asynchronous; LegacyCameraFragment.openCamera catches the failure while
        // permission is missing and tries again on the next resume.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 20200);
        }
        IdgApiClient.resetState();

        // documentType is 1-based while guides is 0-based: documentType 3 picks index 2,
        // guide_military or guide_military_en; only values 1 to 4 fit the four-entry arrays.
        int type = SdkSettings.documentType - 1;
        // Compared with equals on the enum value, so a null or any other language falls to the
        // non-English guides.
        boolean english = SDKEnum.LanguageEnum.ENGLISH.getValue().equals(SdkSettings.language);
        int[] guides = english
                ? new int[]{R.drawable.guide_cmt_en, R.drawable.guide_hochieu_en, R.drawable.guide_military_en, R.drawable.guide_bang_lai_xe_en}
                : new int[]{R.drawable.guide_cmt, R.drawable.guide_hochieu, R.drawable.guide_military, R.drawable.guide_bang_lai_xe};
        helpFragment = HelpCardFragment.newInstance(guides[type]);
        helpFragment.callback = this;
        frontFragment = FrontCardFragment.newInstance();
        frontFragment.listener = this;
        resultFragment = ResultFragment.newInstance();
        resultFragment.exitListener = this;
        idInfoFragment = IdInfoFragment.newInstance();
        secondaryResultFragment = MainResultFragment.newInstance();
        secondaryResultFragment.listener = this;

        // The same useAlternativeCamera test is asked again in showFaceStep and framePump to reach
        // the fragment added here, so SdkSettings.cameraApi must not change during the flow.
        if (EkycUtils.useAlternativeCamera()) {
            camera2Fragment = new Camera2Fragment();
            getSupportFragmentManager().beginTransaction().add(R.id.cameraContainer, camera2Fragment, "CameraFragment").commit();
        } else {
            legacyCameraFragment = new LegacyCameraFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.cameraContainer, legacyCameraFragment, "CameraFragment").commit();
        }
        // Help comes first only when isShowHelp is set; onUnderstand then moves on to the front
        // screen.
        uiFragment = SdkSettings.isShowHelp ? helpFragment : frontFragment;
        getSupportFragmentManager().beginTransaction().add(R.id.uiContainer, uiFragment, "UIFragment").commit();
    }

    /**
     * commitNow applies the swap before returning, so uiFragment and the fragment in uiContainer
     * agree at once, which onScanAccepted, onPictureTaken and the setMode call in showFaceStep
     * rely on.
     */
    public final void replaceUiFragment(BaseCaptureFragment fragment) {
        uiFragment = fragment;
        getSupportFragmentManager().beginTransaction().replace(R.id.uiContainer, fragment, "UIFragment").commitNow();
    }

    @Override
    public void onUnderstand() {
        replaceUiFragment(frontFragment);
    }

    @Override
    public void onImagesReady(Bitmap frameBitmap, Bitmap cardBitmap) {
        // An invalid pair is ignored and the front screen stays up until a usable one arrives.
        if (EkycUtils.anyNullOrRecycled(frameBitmap, cardBitmap)) return;
        // isAutoCrop picks the full frame, otherwise the card crop; the copy gives the posted
        // upload its own bitmap, independent of the bitmaps the capture screen keeps.
        final Bitmap front = (SdkSettings.isAutoCrop ? frameBitmap : cardBitmap).copy(Bitmap.Config.ARGB_8888, false);
        // Posted rather than run, so the UI moves on at once; its result string is dropped here.
        handler.post(() -> call(() -> IdgApiClient.processFrontImage(getApplicationContext(), front)));
        // Only identity and military cards get a rear step; every other document goes straight to
        // QR or face.
        if (SdkSettings.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue()
                || SdkSettings.documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()) {
            RearCaptureFragment rearFragment = RearCaptureFragment.newInstance();
            rearFragment.resultCallback = this;
            replaceUiFragment(rearFragment);
        } else {
            showQrOrFace();
        }
    }

    @Override
    public void onCaptured(Bitmap frame, Bitmap rear) {
        // Same guard and copy rule as the front capture, using frame when isAutoCrop is set.
        if (EkycUtils.anyNullOrRecycled(frame, rear)) return;
        final Bitmap back = (SdkSettings.isAutoCrop ? frame : rear).copy(Bitmap.Config.ARGB_8888, false);
        handler.post(() -> call(() -> IdgApiClient.processBackImage(getApplicationContext(), back)));
        showQrOrFace();
    }

    public final void showQrOrFace() {
        // This QR mode and CCGC test is the same one the refresh tasks use before showing the QR
        // match.
        if (SdkSettings.qrCodeMode == SDKEnum.ActiveQRCode.YES.getValue() && SdkSettings.identityType == SDKEnum.TypeIdentity.CCGC.getValue()) {
            qrCodeFragment = QrCodeFragment.newInstance();
            qrCodeFragment.listener = this;
            replaceUiFragment(qrCodeFragment);
        } else {
            showFaceStep();
        }
    }

    /**
     * Accepting a successful QR scan goes on to the face from the QR step; on the result screen's
     * QR tab it refreshes the QR match with the new scan.
     */
    @Override
    public void onScanAccepted() {
        // Compared by identity: equal only while the QR step itself is the shown screen.
        if (uiFragment == qrCodeFragment) {
            showFaceStep();
        } else {
            showQrCode(this);
        }
    }

    public final void showFaceStep() {
        // ADVANCED runs the native oval 3D scan fed by framePump; any other version takes still
        // portraits through PortraitCaptureFragment.
        if (SdkSettings.sdkVersion == SDKEnum.VersionSDKEnum.ADVANCED.getValue()) {
            // The native instance is created before framePump starts, so it exists before the
            // first frame reaches Face3DWrapper.process.
            Face3DWrapper.createInstance(getApplicationContext(), new Face3DConfig());
            ovalFragment = OvalFaceFragment.newInstance();
            ovalFragment.listener = this;
            replaceUiFragment(ovalFragment);
            // Mode 0 is the far step; onPictureTaken moves to 1 for near and 2 when both frames
            // are taken.
            ovalFragment.setMode(0);
            final View preview = findViewById(R.id.cameraContainer);
            // The oval sits in a square as wide as the preview; the rows above and below share the rest.
            preview.post(() -> {
                // For a 1080 by 1920 preview the middle is 1080, the top (1920 - 1080) / 2 = 420
                // and the bottom 420; with height 1921 the odd pixel goes to the bottom, 421.
                int middle = Math.min(preview.getWidth(), preview.getHeight());
                int top = (preview.getHeight() - middle) / 2;
                ovalFragment.adjustLayoutHeights(new LayoutHeights(top, middle, preview.getHeight() - middle - top));
            });
            // The first frame is taken FRAME_INTERVAL ms after the oval screen is shown.
            uiHandler.postDelayed(framePump, FRAME_INTERVAL);
        } else {
            PortraitCaptureFragment portraitFragment = PortraitCaptureFragment.newInstance();
            portraitFragment.listener = this;
            // The portrait screen's switch control drives whichever camera fragment init added.
            portraitFragment.cameraSwitchHandler = EkycUtils.useAlternativeCamera() ? camera2Fragment : legacyCameraFragment;
            replaceUiFragment(portraitFragment);
        }
    }

    @Override
    public void onPortraitsCaptured(Bitmap portrait1, Bitmap portrait2, Bitmap data) {
        // Only portrait1 goes on; a null or recycled first portrait leaves the screen waiting.
        if (EkycUtils.isNullOrRecycled(portrait1)) return;
        final Bitmap portrait = portrait1.copy(Bitmap.Config.ARGB_8888, false);
        // The loading state stays until CompleteTask or ResultTask hides it.
        showProcessing();
        // Upload and verify share one posted runnable, so the checks start after the portrait
        // upload and after the earlier front and back uploads posted before it.
        handler.post(() -> {
            call(() -> IdgApiClient.processPortraitImage(getApplicationContext(), portrait));
            verify();
        });
    }

    @Override
    public void onSupportRequested() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.ekyc_notice_from_contest)
                .setMessage(HtmlCompat.fromHtml(getString(R.string.ekyc_support_content), HtmlCompat.FROM_HTML_MODE_COMPACT))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public void onSupportRequested(String message) {
        // Shows the same dialog as the version without a message.
        onSupportRequested();
    }

    /**
     * While the oval screen is shown, the camera takes its current frame every FRAME_INTERVAL ms;
     * the frame comes back through onPictureTaken.
     */
    public final Runnable framePump = new Runnable() {
        @Override
        public void run() {
            // The pump ends itself once the near frame is taken or the activity is finishing;
            // onDestroy also removes it.
            if (nearBitmap != null || isFinishing()) return;
            // Reposting before the capture spaces the starts FRAME_INTERVAL ms apart however long
            // the capture takes.
            uiHandler.postDelayed(this, FRAME_INTERVAL);
            if (EkycUtils.useAlternativeCamera()) {
                camera2Fragment.takePicture(true);
            } else {
                legacyCameraFragment.takePicture(true);
            }
        }
    };

    @Override
    public void onPictureTaken(Bitmap frame, boolean portrait) {
        // Frames taken for other screens go to the base activity's handling; only frames taken
        // while the oval screen is in uiContainer go through the 3D flow.
        if (!(getSupportFragmentManager().findFragmentById(R.id.uiContainer) instanceof OvalFaceFragment)) {
            super.onPictureTaken(frame, portrait);
            return;
        }
        // Frames that were already in flight when the near capture was taken are dropped.
        if (nearBitmap != null) return;
        // Every frame is processed and its message shown; only FIT goes on to a capture.
        Utils.MESSAGE message = Face3DWrapper.process(frame);
        onFaceMessage(message);
        if (message != Utils.MESSAGE.FIT) return;
        // A fitting frame is the far capture, the next one the near capture.
        Face3DWrapper.notifyCapture();
        // farBitmap null means this FIT is the far capture; otherwise it is the near one and ends
        // the scan.
        if (farBitmap == null) {
            farBitmap = frame;
            onModeChanged(1);
        } else {
            nearBitmap = frame;
            onModeChanged(2);
        }
    }

    @Override
    public void onFaceMessage(Utils.MESSAGE message) {
        ovalFragment.showFaceFeedback(message);
    }

    @Override
    public void onModeChanged(int mode) {
        ovalFragment.setMode(mode);
        // Removing first keeps only one pump pending instead of two running side by side.
        if (mode == 1) {
            // The near step's frames are taken once it begins, when the screen shows feedback again.
            uiHandler.removeCallbacks(framePump);
            uiHandler.postDelayed(framePump, NEAR_STEP_DELAY);
        }
        // Modes 0 and 1 only update the screen; mode 2 ends the scan and starts the uploads.
        if (mode != 2) return;
        // The scan is read on the UI thread right after the near capture, before the upload
        // runnable is posted.
        final String scan = Face3DWrapper.get3DScan();
        showProcessing();
        handler.post(() -> {
            Encryptor.saveBitmap(getApplicationContext(), farBitmap, "far_portrait_preview");
            // These become HASH_PORTRAIT_FAR and HASH_PORTRAIT_NEAR in sendResult; a failed upload
            // stores "".
            IdgApiClient.farFaceImage = call(() -> IdgApiClient.uploadBitmap(getApplicationContext(), farBitmap, "far_portrait"));
            IdgApiClient.nearFaceImage = call(() -> IdgApiClient.uploadBitmap(getApplicationContext(), nearBitmap, "near_portrait"));
            IdgApiClient.scan3dData = scan;
            verify();
        });
    }

    /**
     * Runs one request unless a timeout came before; a timeout is recorded, any failure gives "".
     */
    public final String call(Callable<String> request) {
        // Example: if the front upload times out, the back, portrait and every check return ""
        // without running, all flags end false and sendResult reports the timeout.
        if (timedOut) return "";
        try {
            return request.call();
        } catch (Exception e) {
            // Only InterruptedIOException (which includes socket timeouts) latches timedOut; any
            // other failure gives "" while later requests still run.
            if (e instanceof InterruptedIOException) timedOut = true;
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The checks, on handler after every upload: OCR, card liveness, compare, face liveness and
     * mask; their replies fill customerInfo, then the result screen and CompleteTask are posted.
     */
    public final void verify() {
        // The checks run one after another in this order; each reply is kept even when empty.
        infoResult = call(IdgApiClient::extractInfo);
        if (SdkSettings.isCardLivenessEnabled) {
            cardFrontLiveness = call(() -> IdgApiClient.checkCardLiveness(IdgApiClient.frontImage));
            // Rear card liveness runs only when IdgApiClient.backImage holds text.
            if (!EkycUtils.isEmpty(IdgApiClient.backImage)) {
                cardRearLiveness = call(() -> IdgApiClient.checkCardLiveness(IdgApiClient.backImage));
            }
        }
        compareResult = call(IdgApiClient::compareFaces);
        faceLiveness = call(SdkSettings.sdkVersion == SDKEnum.VersionSDKEnum.ADVANCED.getValue()
                ? IdgApiClient::checkLiveness3d : IdgApiClient::checkLiveness);
        maskedResult = call(IdgApiClient::checkMaskedFace);

        // Identity fields are set only on OCR success, so a failed OCR leaves them as they were.
        JSONObject ocr = okObject(infoResult);
        customerInfo.setOcrSuccess(ocr != null);
        if (ocr != null) {
            customerInfo.setId(ocr.optString("id"));
            customerInfo.setName(ocr.optString("name"));
            customerInfo.setBirth_day(ocr.optString("birth_day"));
            customerInfo.setGender(ocr.optString("gender"));
        }
        customerInfo.setCompareSuccess(isMatch(compareResult));
        JSONObject liveness = okObject(faceLiveness);
        // Passes only for a success-code reply whose object has liveness "success"; a missing
        // field or any other value fails.
        customerInfo.setLivenessSuccess(liveness != null && "success".equals(liveness.optString("liveness")));
        JSONObject mask = okObject(maskedResult);
        // Passes only when masked is exactly "no".
        customerInfo.setMaskSuccess(mask != null && "no".equals(mask.optString("masked")));

        // Posted before CompleteTask, so the result screen is swapped in before the verification
        // result is recorded.
        if (SdkSettings.isShowResult) {
            runOnUiThread(new ShowResultTask(this));
        }
        runOnUiThread(new CompleteTask(this));
    }

    /**
     * The reply's "object" when its message is the success code, else null.
     */
    public static JSONObject okObject(String reply) {
        // Any unparsable reply, including "", falls into the catch and gives null.
        try {
            JSONObject json = new JSONObject(reply);
            // A reply that parses but carries another message, or has no object, also gives null.
            return "IDG-00000000".equals(json.optString("message")) ? json.optJSONObject("object") : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isMatch(String compareReply) {
        // Example: a success-code reply whose object has msg "MATCH" is true; "NOMATCH", an error
        // reply or "" is false.
        JSONObject compare = okObject(compareReply);
        return compare != null && "MATCH".equals(compare.optString("msg"));
    }

    /**
     * Static setters let the nested tasks write the activity's state.
     */
    public static void setVerificationResult(VnptIdentityActivity activity, boolean ok) {
        activity.verified = ok;
    }

    public static void setTimedOut(VnptIdentityActivity activity, boolean timedOut) {
        activity.timedOut = timedOut;
    }

    public static void showResultFragment(VnptIdentityActivity activity, BaseCaptureFragment fragment) {
        activity.replaceUiFragment(fragment);
    }

    /**
     * The info tab: OCR panel, face liveness, compare text, versions, and the document photo
     * warning when the card is not live.
     */
    public static void refreshResultUi(VnptIdentityActivity activity) {
        ResultFragment fragment = activity.resultFragment;
        // Returns when the tab's views are not created, leaving the tab unfilled.
        if (fragment.getView() == null) return;
        fragment.showResult(activity.infoResult);
        // An empty reply, from a failed or skipped request, shows the liveness failure instead of
        // parsing.
        if (EkycUtils.isEmpty(activity.faceLiveness)) {
            fragment.showLivenessFail();
        } else {
            fragment.showLivenessResult(activity.faceLiveness);
        }
        boolean match = isMatch(activity.compareResult);
        // Three cases: a match; a success reply whose msg is not MATCH gives not-match; a failed
        // or error reply gives the other-errors text. Green is used only for a match.
        String compareText = activity.getString(match ? R.string.ekyc_compare_match
                : okObject(activity.compareResult) != null ? R.string.ekyc_compare_not_match : R.string.other_errors_compare);
        int color = activity.getResources().getColor(match ? R.color.md_green_600 : R.color.md_red_600);
        // The same text and color go to the card, passport and driver compare labels.
        for (TextView text : new TextView[]{fragment.compareResultText, fragment.passportCompareText, fragment.driverCompareText}) {
            text.setText(compareText);
            text.setTextColor(color);
        }
        JSONObject ocr = okObject(activity.infoResult);
        // Shows "" as the server version when OCR failed.
        new VersionInfoUpdater(fragment, ocr == null ? "" : ocr.optString("server_version")).run();
        JSONObject card = okObject(activity.cardFrontLiveness);
        // The warning needs a successful front liveness reply whose liveness is not "success"; a
        // failed request shows no warning.
        if (card != null && !"success".equals(card.optString("liveness"))) {
            new DocumentPhotoUpdater(fragment).run();
        }
    }

    /**
     * The validation tab, from the OCR reply: image quality, the reply's checks, expiry, then the
     * tally in the tab title.
     */
    public static void refreshIdentityUi(VnptIdentityActivity activity) {
        IdInfoFragment fragment = activity.idInfoFragment;
        if (fragment.getView() == null) return;
        // Gets the raw reply, so it also runs when OCR failed.
        new QualityResultTask(fragment, activity.infoResult).run();
        JSONObject ocr = okObject(activity.infoResult);
        if (ocr != null) {
            // optBoolean reads a missing flag as false.
            boolean dob = ocr.optBoolean("dob_mismatch"), gender = ocr.optBoolean("gender_mismatch"),
                    postCode = ocr.optBoolean("post_code_mismatch"), invalidDob = ocr.optBoolean("invalid_dob"),
                    edited = ocr.optBoolean("edited"), notValid = ocr.optBoolean("not_valid");
            new ValidationNoticeRunnable(fragment, dob, gender, postCode, invalidDob, edited, notValid).run();
            // The valid notice is true only when all six flags are false.
            new ValidNoticeRunnable(fragment, !(dob || gender || postCode || invalidDob || edited || notValid)).run();
            boolean expired;
            try {
                // The date is parsed as midnight at the start of that day, so during the
                // valid_date day itself the card already counts as expired.
                expired = new SimpleDateFormat("dd/MM/yyyy", Locale.US).parse(ocr.getString("valid_date")).before(new Date());
            } catch (Exception e) {
                // no date, or one without end such as "indefinite"
                expired = false;
            }
            new ExpiryStatusUpdater(fragment, expired).run();
        } else {
            // A failed OCR shows only the error label; the quality labels above still got the raw
            // reply.
            new ErrorTextUpdater(fragment).run();
        }
        // Runs in both branches, so the tab title tally is refreshed after every fill.
        activity.secondaryResultFragment.updateValidationTab();
    }

    /**
     * The QR tab's match text: whether the scanned text holds the OCR id.
     */
    public static void showQrCode(VnptIdentityActivity activity) {
        JSONObject ocr = okObject(activity.infoResult);
        String scanned = activity.qrCodeFragment == null ? null : activity.qrCodeFragment.lastScannedCode;
        // The empty-id guard is needed because contains("") is true for any text; otherwise the
        // scan matches when it holds the OCR id anywhere in it.
        boolean matched = ocr != null && !EkycUtils.isEmpty(ocr.optString("id")) && scanned != null && scanned.contains(ocr.optString("id"));
        new QrMatchUpdater(activity.resultFragment, matched).run();
    }

    @Override
    public void onExitClicked() {
        sendResult(this);
    }

    public void onExit() {
        sendResult(this);
    }

    /**
     * Returns RESULT_OK with the raw replies, the hashes and the session; no connection takes
     * precedence over a timeout, as in VnptRearActivity.
     */
    public static void sendResult(VnptIdentityActivity activity) {
        Intent intent = new Intent();
        // No connection is checked first; when it wins, timedOut is left set.
        if (!EkycUtils.isNetworkConnected(activity)) {
            intent.putExtra("NETWORK_PROBLEM", "no_connected");
        } else if (activity.timedOut) {
            intent.putExtra("NETWORK_PROBLEM", "timeout");
            // Cleared only in this branch.
            activity.timedOut = false;
        }
        intent.putExtra("INFO_RESULT", activity.infoResult);
        intent.putExtra("LIVENESS_CARD_FRONT_RESULT", activity.cardFrontLiveness);
        intent.putExtra("LIVENESS_CARD_REAR_RESULT", activity.cardRearLiveness);
        intent.putExtra("COMPARE_RESULT", activity.compareResult);
        intent.putExtra("LIVENESS_FACE_RESULT", activity.faceLiveness);
        intent.putExtra("MASKED_FACE_RESULT", activity.maskedResult);
        intent.putExtra("ADD_FACE_RESULT", activity.addFaceResult);
        // The hash extras come from IdgApiClient's fields, filled by the uploads.
        intent.putExtra("HASH_FRONT", IdgApiClient.frontImage);
        intent.putExtra("HASH_REAR", IdgApiClient.backImage);
        intent.putExtra("HASH_PORTRAIT", IdgApiClient.faceImage);
        intent.putExtra("HASH_PORTRAIT_FAR", IdgApiClient.farFaceImage);
        intent.putExtra("HASH_PORTRAIT_NEAR", IdgApiClient.nearFaceImage);
        intent.putExtra("DOCUMENT_TYPE", SdkSettings.documentType);
        intent.putExtra("CLIENT_SESSION_RESULT", SdkSettings.clientSession);
        // RESULT_OK is returned even when checks failed; callers read the replies and
        // NETWORK_PROBLEM to tell.
        activity.setResult(RESULT_OK, intent);
        activity.finish();
    }

    @Override
    protected void onDestroy() {
        // Stops a pending frame capture from running after the activity is gone.
        uiHandler.removeCallbacks(framePump);
        super.onDestroy();
    }

    /**
     * Runs on the UI thread after the checks: records the verification result, then adds the face
     * or shows the result.
     */
    public static class CompleteTask implements Runnable {
        public final VnptIdentityActivity activity;

        public CompleteTask(VnptIdentityActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Requires all four flags from verify; a timeout or any failed request leaves its flag
            // false.
            boolean verified = this.activity.customerInfo.isOcrSuccess() && this.activity.customerInfo.isCompareSuccess()
                    && this.activity.customerInfo.isLivenessSuccess() && this.activity.customerInfo.isMaskSuccess();
            VnptIdentityActivity.setVerificationResult(this.activity, verified);
            // addFace is a blocking request, so it runs on its own thread; the loading state stays
            // until ResultTask hides it.
            if (SdkSettings.isAddFaceEnabled && this.activity.verified) {
                new Thread(new AddFaceTask(this)).start();
                return;
            }
            this.activity.hideLoading();
            if (!SdkSettings.isShowResult) {
                VnptIdentityActivity.sendResult(this.activity);
            } else {
                // Reached when add face is off or verification failed.
                this.activity.resultFragment.showAddFaceFail();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CompleteTask.this.activity.resultFragment.showAddFaceFail();
                    }
                }, 1000);
            }
        }

        public static class AddFaceTask implements Runnable {
            public final CompleteTask task;

            public AddFaceTask(CompleteTask task) {
                this.task = task;
            }

            @Override
            public void run() {
                try {
                    // With skipFaceAdd set nothing is sent, but ResultTask still runs.
                    if (!this.task.activity.skipFaceAdd) {
                        this.task.activity.addFaceResult = IdgApiClient.addFace(this.task.activity.customerInfo);
                    }
                } catch (InterruptedIOException e) {
                    // A timeout here is reported by sendResult like one from call.
                    Log.d("IDG_VNPTIdentity", "timeout addFace");
                    VnptIdentityActivity.setTimedOut(this.task.activity, true);
                    e.printStackTrace();
                } catch (IOException e) {
                    // Other failures leave addFaceResult unchanged.
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // In finally, so the loading state is cleared and the result shown or returned
                    // whatever addFace did.
                    this.task.activity.runOnUiThread(new ResultTask(this));
                }
            }

            public static class ResultTask implements Runnable {
                public final AddFaceTask parent;

                public ResultTask(AddFaceTask parent) {
                    this.parent = parent;
                }

                @Override
                public void run() {
                    this.parent.task.activity.hideLoading();
                    // Without the result screen, the result goes straight back to the caller.
                    // Otherwise the add-face response is shown on the result fragment.
                    if (!SdkSettings.isShowResult) {
                        VnptIdentityActivity.sendResult(this.parent.task.activity);
                        return;
                    }
                    VnptIdentityActivity activity = this.parent.task.activity;
                    ResultFragment resultFragment = activity.resultFragment;
                    String addFaceResult = activity.addFaceResult;
                    // The add-face response is only shown while the result fragment is attached to
                    // this activity.
                    if (resultFragment.getHostActivity() != null) {
                        resultFragment.getHostActivity().runOnUiThread(new SuccessResponseHandler(resultFragment, addFaceResult));
                    }
                }
            }
        }
    }

    public static class ShowResultTask implements Runnable {
        public final VnptIdentityActivity activity;

        public ShowResultTask(VnptIdentityActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // isUploadEnabled shows the secondary result screen and refreshes after 1000 ms;
            // otherwise the main result screen is shown and refreshed after 500 ms.
            if (SdkSettings.isUploadEnabled) {
                VnptIdentityActivity.showResultFragment(this.activity, this.activity.secondaryResultFragment);
                new Handler().postDelayed(new SecondaryRefreshTask(this), 1000);
                return;
            }
            VnptIdentityActivity.showResultFragment(this.activity, this.activity.resultFragment);
            new Handler().postDelayed(new PrimaryRefreshTask(this), 500);
        }

        public static class PrimaryRefreshTask implements Runnable {
            public final ShowResultTask task;

            public PrimaryRefreshTask(ShowResultTask task) {
                this.task = task;
            }

            @Override
            public void run() {
                // Refreshes the validation tab first, then the info tab, then the QR match when QR
                // mode applies.
                VnptIdentityActivity.refreshIdentityUi(this.task.activity);
                VnptIdentityActivity.refreshResultUi(this.task.activity);
                if (SdkSettings.qrCodeMode == SDKEnum.ActiveQRCode.YES.getValue() && SdkSettings.identityType == SDKEnum.TypeIdentity.CCGC.getValue()) {
                    VnptIdentityActivity.showQrCode(this.task.activity);
                }
            }
        }

        public static class SecondaryRefreshTask implements Runnable {
            public final ShowResultTask task;

            public SecondaryRefreshTask(ShowResultTask task) {
                this.task = task;
            }

            @Override
            public void run() {
                // Same refresh sequence as PrimaryRefreshTask; only the screen shown and the delay
                // differ.
                VnptIdentityActivity.refreshIdentityUi(this.task.activity);
                VnptIdentityActivity.refreshResultUi(this.task.activity);
                // The QR code is shown only in QR code mode for the CCGC identity type.
                if (SdkSettings.qrCodeMode == SDKEnum.ActiveQRCode.YES.getValue() && SdkSettings.identityType == SDKEnum.TypeIdentity.CCGC.getValue()) {
                    VnptIdentityActivity.showQrCode(this.task.activity);
                }
            }
        }
    }
}
