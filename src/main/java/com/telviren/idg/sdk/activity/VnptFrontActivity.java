/*
 * Drives the front-side document capture screen: it asks for the camera permission, mounts a
 * camera fragment plus one UI fragment (document selector, help guide or front capture), and swaps
 * UI fragments as the user picks a document type and leaves the guide. When the capture fragment
 * reports images, onImagesReady queues four steps on the handler: upload of the front image to get
 * frontHash, an optional card liveness check, document validation with info extraction, and a
 * UI-thread step that hides loading and returns everything through finishWithResult. The steps
 * share state only through the activity's fields. Once any step sets networkTimeout, the later
 * network calls are skipped. Every permission request uses code 20190, which
 * onRequestPermissionsResult handles.
 */
package com.telviren.idg.sdk.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ekyc.core.common.internal.base.BaseIdentityActivity;
import ekyc.core.common.internal.base.ResponseTypeToken;

import app.ekyc.ui.BaseCaptureFragment;
import app.ekyc.ui.Camera2Fragment;
import app.ekyc.ui.DocumentSelector;
import app.ekyc.ui.FrontCardFragment;
import app.ekyc.ui.HelpCardFragment;
import app.ekyc.ui.LegacyCameraFragment;
import app.ekyc.ui2.DialogHelper;
import app.ekyc.ui2.EkycUtils;
import app.ekyc.ui2.SdkSettings;

import idg.api.IdgApiClient;
import util.random.Encryptor;

import com.google.gson.Gson;
import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.model.BaseResultResponse;
import com.telviren.idg.sdk.model.LivenessResult;
import com.telviren.idg.sdk.utils.SDKEnum;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class VnptFrontActivity extends BaseIdentityActivity implements
        FrontCardFragment.CaptureListener, DocumentSelector.DocumentTypeListener, HelpCardFragment.UnderstandListener {

    public FragmentManager fragmentManager;
    public FragmentTransaction transaction;
    /**
     * Only the camera permission is requested; init checks index 0, and requestCameraPermission
     * passes the whole array.
     */
    public String[] permissions = new String[] {Manifest.permission.CAMERA};

    /**
     * Copy of the bitmap chosen in onImagesReady; finishWithResult attaches the saved preview and
     * the hash only while this is non-null and not recycled.
     */
    public Bitmap frontImage;

    /**
     * Extraction result, or the document_illegal string when validation fails; returned as
     * INFO_RESULT.
     */
    public String infoResult = "";
    /**
     * Value returned by processFrontImage, read by the liveness check and returned as HASH_FRONT;
     * stays empty if the upload throws.
     */
    public String frontHash = "";
    /**
     * Raw liveness response text; stays empty when the check is disabled, skipped after a timeout
     * or failed.
     */
    public String livenessResult = "";

    /**
     * Set by any step that catches InterruptedIOException so later steps skip their network calls;
     * finishWithResult reports it as timeout and clears it.
     */
    public boolean networkTimeout = false;

    /**
     * Code passed to extractFrontInfo, set in validateDocument; starts at -1 and keeps its
     * previous value for a type that none of the branches handle.
     */
    public int documentCode = -1;
    /**
     * Set only in the second queued step, when card liveness checking is off.
     */
    public boolean ready;
    @Override
    public int getLayoutId() {
        return R.layout.activity_vnpt_identity;
    }

    @Override
    public void init() {
        // Asks only when not yet granted; fragment setup continues either way, and the answer
        // arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
        }

        setupFragments();
        IdgApiClient.resetState();
    }

    @Override
    public void onImagesReady(Bitmap frontImage, Bitmap frontDetected) {
        // If either bitmap is missing or recycled, nothing is queued and no processing starts.
        if (EkycUtils.anyNullOrRecycled(frontImage, frontDetected)) return;
        // With auto crop the first bitmap is kept, otherwise the detected one; copy creates a new
        // immutable ARGB_8888 bitmap, so the stored image does not depend on the caller's bitmap
        // staying alive.
        this.frontImage = SdkSettings.isAutoCrop ?
                frontImage.copy(Bitmap.Config.ARGB_8888, false) :
                frontDetected.copy(Bitmap.Config.ARGB_8888, false);
        showProcessing();
        SdkSettings.lastStepId = SDKEnum.LastStepEnum.Processing.getValue();

        // The four posts run in the order queued: frontHash is set before the liveness check reads
        // it, and infoResult is set before the final step sends it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    frontHash = IdgApiClient.processFrontImage(getApplicationContext(), VnptFrontActivity.this.frontImage);
                } catch (InterruptedIOException e) {
                    networkTimeout = true;
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        handler.post(() -> {
            // With liveness off, livenessResult keeps its empty value and only ready is set.
            if(SdkSettings.isCardLivenessEnabled) {
                checkLivenessResult(VnptFrontActivity.this);
            }
            else {
                ready = true;
            }

        });
        handler.post(() -> runValidateDocument(VnptFrontActivity.this));
        // Final step: moves to the UI thread to hide loading and return the result.
        handler.post(new UiThreadRunnable(this));
    }

    @Override
    public void onDocumentTypeSelected(int type) {
        // guide_cmt is the fallback. It stays when the language is empty or is neither Vietnamese
        // nor English, for every type, and for an unknown type, which also leaves
        // SdkSettings.documentType unchanged.
        int resourceId = R.drawable.guide_cmt;
        if (type == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue()) {
            SdkSettings.documentType = SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue();

            if (!EkycUtils.isEmpty(SdkSettings.language) && SdkSettings.language.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue())) {
                resourceId = R.drawable.guide_cmt;
            } else if (!EkycUtils.isEmpty(SdkSettings.language) && SdkSettings.language.equals(SDKEnum.LanguageEnum.ENGLISH.getValue())) {
                resourceId = R.drawable.guide_cmt_en;
            }

        } else if (type == SDKEnum.DocumentTypeEnum.PASSPORT.getValue()) {
            SdkSettings.documentType = SDKEnum.DocumentTypeEnum.PASSPORT.getValue();

            if (!EkycUtils.isEmpty(SdkSettings.language) && SdkSettings.language.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue())) {
                resourceId = R.drawable.guide_hochieu;
            } else if (!EkycUtils.isEmpty(SdkSettings.language) && SdkSettings.language.equals(SDKEnum.LanguageEnum.ENGLISH.getValue())) {
                resourceId = R.drawable.guide_hochieu_en;
            }

        } else if (type == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()) {
            SdkSettings.documentType = SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue();

            if (!EkycUtils.isEmpty(SdkSettings.language) && SdkSettings.language.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue())) {
                resourceId = R.drawable.guide_military;
            } else if (!EkycUtils.isEmpty(SdkSettings.language) && SdkSettings.language.equals(SDKEnum.LanguageEnum.ENGLISH.getValue())) {
                resourceId = R.drawable.guide_military_en;
            }

        } else if (type == SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue()) {
            SdkSettings.documentType = SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue();

            if (!EkycUtils.isEmpty(SdkSettings.language) && SdkSettings.language.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue())) {
                resourceId = R.drawable.guide_bang_lai_xe;
            } else if (!EkycUtils.isEmpty(SdkSettings.language) && SdkSettings.language.equals(SDKEnum.LanguageEnum.ENGLISH.getValue())) {
                resourceId = R.drawable.guide_bang_lai_xe_en;
            }


        }

        // A new help fragment replaces the one built in setupGuide, so the guide matches the
        // chosen type before onUnderstand moves on to capture.
        helpFragment = HelpCardFragment.newInstance(resourceId);
        helpFragment.callback = this;

        replaceUiFragment(helpFragment);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 20190 is the request code used by every permission request in this class.
        if (requestCode == 20190) {
            // Only denied permissions are collected; since only the camera permission is ever
            // requested here, the map holds at most one entry.
            HashMap<String, Integer> perms = new HashMap<>();
            int denied = 0;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    perms.put(permissions[i], grantResults[i]);
                    denied++;
                }

            }
            if (denied != 0) {
                // only the first denied permission decides which dialog is shown
                for (Map.Entry<String, Integer> entry : perms.entrySet()) {
                    String key = entry.getKey();
                    // True means the user can still be asked, so confirming re-requests the
                    // permissions passed to this callback, and cancelling closes the screen.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, key)) {
                        DialogHelper.showConfirmDialog(this, getResources().getString(R.string.title_request_permission), getResources().getString(R.string.request_permission), new DialogHelper.DialogCallback() {
                            @Override
                            public void onConfirm() {
                                ActivityCompat.requestPermissions(VnptFrontActivity.this, permissions, 20190);
                            }

                            @Override
                            public void onCancel() {
                                finish();
                            }
                        });

                    } else {
                        // Here the system will no longer show its prompt, so confirming opens this
                        // app's details page in system settings; both choices end the activity.
                        DialogHelper.showConfirmDialog(this, getResources().getString(R.string.title_request_permission), getResources().getString(R.string.request_permission_denied), new DialogHelper.DialogCallback() {
                            @Override
                            public void onConfirm() {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                                finish();
                            }

                            @Override
                            public void onCancel() {
                                finish();
                            }
                        });
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onUnderstand() {
        // Called from the help fragment; front capture then takes over the UI container.
        replaceUiFragment(frontFragment);
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder;
        // The dialog theme follows the same switch that picks Camera2Fragment in setupFragments.
        if (EkycUtils.useAlternativeCamera()) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(R.string.ekyc_notice_from_contest)
                .setMessage(R.string.back_pressed_guide_msg)
                .setPositiveButton(R.string.back_pressed_guide_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes leaves through forceExit, so no result intent is built here, unlike
                        // finishWithResult.
                        forceExit();
                    }
                })
                .setNegativeButton(R.string.back_pressed_guide_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // No only dismisses the dialog and keeps the screen open.
                        dialog.cancel();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    public final void setupFragments() {
        // Initialize Fragments
        fragmentManager = getSupportFragmentManager();
        // One transaction adds both the camera fragment and the first UI fragment; commit is
        // asynchronous, unlike the commitNow used in replaceUiFragment.
        transaction = fragmentManager.beginTransaction();

        documentSelector = DocumentSelector.newInstance();
        documentSelector.listener = this;

        frontFragment = FrontCardFragment.newInstance();
        frontFragment.listener = this;

        // Must run before the UI fragment is chosen, because helpFragment is created there.
        setupGuide();

        // Both camera variants go into the same container with the same tag, so only one of them
        // is ever added.
        if (EkycUtils.useAlternativeCamera()) {
            camera2Fragment = new Camera2Fragment();
            transaction.add(R.id.cameraContainer, camera2Fragment, "CameraFragment");
        } else {
            legacyCameraFragment = new LegacyCameraFragment();
            transaction.add(R.id.cameraContainer, legacyCameraFragment, "CameraFragment");
        }

        // Online mode starts on the guide or directly on capture, depending on isShowHelp; offline
        // mode starts on the document selector, and the guide is rebuilt in onDocumentTypeSelected
        // after the user picks a type.
        if (!SdkSettings.isOfflineMode) {
            if (SdkSettings.isShowHelp) {
                transaction.add(R.id.uiContainer, helpFragment, "UIFragment");
            } else {
                transaction.add(R.id.uiContainer, frontFragment, "UIFragment");
            }
        } else {
            transaction.add(R.id.uiContainer, documentSelector, "UIFragment");
        }
        transaction.commit();
    }

    public final void setupGuide() {
        // Default guide; offline mode always keeps it, because the switch below is skipped.
        int resourceId = R.drawable.guide_cmt;

        if (!SdkSettings.isOfflineMode) {
            // Cases 1 to 4 pick the same drawable pairs as onDocumentTypeSelected; any other
            // value, or a language other than the two handled, keeps guide_cmt.
            switch (SdkSettings.documentType) {
                case 1:
                    if (!EkycUtils.isEmpty(SdkSettings.language) && SdkSettings.language.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue())) {
                        resourceId = R.drawable.guide_cmt;
                    } else if (!EkycUtils.isEmpty(SdkSettings.language) && SdkSettings.language.equals(SDKEnum.LanguageEnum.ENGLISH.getValue())) {
                        resourceId = R.drawable.guide_cmt_en;
                    }
                    break;
                case 2:
                    if (!EkycUtils.isEmpty(SdkSettings.language) && SdkSettings.language.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue())) {
                        resourceId = R.drawable.guide_hochieu;
                    } else if (!EkycUtils.isEmpty(SdkSettings.language) && SdkSettings.language.equals(SDKEnum.LanguageEnum.ENGLISH.getValue())) {
                        resourceId = R.drawable.guide_hochieu_en;
                    }
                    break;
                case 3:
                    if (!EkycUtils.isEmpty(SdkSettings.language) && SdkSettings.language.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue())) {
                        resourceId = R.drawable.guide_military;
                    } else if (!EkycUtils.isEmpty(SdkSettings.language) && SdkSettings.language.equals(SDKEnum.LanguageEnum.ENGLISH.getValue())) {
                        resourceId = R.drawable.guide_military_en;
                    }
                    break;
                case 4:
                    if (!EkycUtils.isEmpty(SdkSettings.language) && SdkSettings.language.equals(SDKEnum.LanguageEnum.VIETNAMESE.getValue())) {
                        resourceId = R.drawable.guide_bang_lai_xe;
                    } else if (!EkycUtils.isEmpty(SdkSettings.language) && SdkSettings.language.equals(SDKEnum.LanguageEnum.ENGLISH.getValue())) {
                        resourceId = R.drawable.guide_bang_lai_xe_en;
                    }
                    break;
            }


        }


        helpFragment = HelpCardFragment.newInstance(resourceId);
        // The guide reports back through onUnderstand on this activity.
        helpFragment.callback = this;
    }

    public final void requestCameraPermission() {
        // After an earlier denial a dialog explains first; cancelling it closes the screen, and
        // confirming requests again with code 20190.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
            DialogHelper.showConfirmDialog(this, getResources().getString(R.string.title_request_permission), getResources().getString(R.string.request_permission), new DialogHelper.DialogCallback() {
                @Override
                public void onConfirm() {
                    ActivityCompat.requestPermissions(VnptFrontActivity.this, permissions, 20190);
                }

                @Override
                public void onCancel() {
                    finish();
                }
            });

        } else {
            // With no rationale needed, the request goes straight to the system prompt.
            ActivityCompat.requestPermissions(this, permissions, 20190);
        }
    }

    /**
     * Fourth queued step; when the handler runs it, the finishing work is forwarded to the UI
     * thread.
     */
    private static class UiThreadRunnable implements Runnable {

        private final VnptFrontActivity activity;

        UiThreadRunnable(VnptFrontActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.runOnUiThread(new ContinueAfterPostRunnable(this));
        }
    }

    /**
     * Runs on the UI thread, after the three earlier steps have filled the result fields, so
     * hiding loading and finishing happen there.
     */
    private static class ContinueAfterPostRunnable implements Runnable {

        private final UiThreadRunnable uiThreadRunnable;

        ContinueAfterPostRunnable(UiThreadRunnable runnable) {
            this.uiThreadRunnable = runnable;
        }

        @Override
        public void run() {
            uiThreadRunnable.activity.hideLoading();
            runFinishWithResult(uiThreadRunnable.activity);
        }
    }


    public final void validateDocument() {
        try {
            // Maps the chosen type to an extraction code: identity card -1, passport 5, military
            // card 7, driver license 6.
            if (SdkSettings.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue())
                documentCode = -1;
            if (SdkSettings.documentType == SDKEnum.DocumentTypeEnum.PASSPORT.getValue())
                documentCode = 5;
            else if (SdkSettings.documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue())
                documentCode = 7;
            else if (SdkSettings.documentType == SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue())
                documentCode = 6;

            // Each check ends the flow with the document_illegal message, without calling
            // extraction, when the code differs from the one expected for the type.
            if (SdkSettings.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue() && documentCode != -1)  {
                infoResult = getResources().getString(R.string.document_illegal);
                finishWithResult();
                return;
            }
            else if (SdkSettings.documentType == SDKEnum.DocumentTypeEnum.PASSPORT.getValue() && documentCode != 5)  {
                infoResult = getResources().getString(R.string.document_illegal);
                finishWithResult();
                return;
            }
            else if (SdkSettings.documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue() && documentCode != 7)  {
                infoResult = getResources().getString(R.string.document_illegal);
                finishWithResult();
                return;
            }
            else if (SdkSettings.documentType == SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue() && documentCode != 6)  {
                infoResult = getResources().getString(R.string.document_illegal);
                finishWithResult();
                return;
            }
            // Skips extraction once an earlier step timed out; infoResult then keeps its value,
            // which is empty on a fresh activity.
            if (!networkTimeout) {
                infoResult = IdgApiClient.extractFrontInfo(documentCode);
            }

        } catch (InterruptedIOException e) {
            networkTimeout = true;
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public final void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("INFO_RESULT", infoResult);
        // No connection takes precedence over a timeout. If both hold, NETWORK_PROBLEM is
        // no_connected and networkTimeout is not cleared; a timeout alone is reported once and the
        // flag is reset.
        if (!EkycUtils.isNetworkConnected(this)) {
            intent.putExtra("NETWORK_PROBLEM", "no_connected");
        } else if (networkTimeout) {
            intent.putExtra("NETWORK_PROBLEM", "timeout");
            networkTimeout = false;
        }
        intent.putExtra("LIVENESS_CARD_FRONT_RESULT", livenessResult);
        // Image and hash are sent only when a front bitmap was captured; the image extra comes
        // from the saved front_preview entry, not from frontImage itself.
        if (!EkycUtils.isNullOrRecycled(frontImage)) {
            intent.putExtra("FRONT_IMAGE",
                    Encryptor.loadSavedImage(getApplicationContext(), "front_preview"));
            intent.putExtra("HASH_FRONT", frontHash);
        }
        intent.putExtra("DOCUMENT_TYPE", SdkSettings.documentType);
        // The step is set to Done before it is written into the intent.
        SdkSettings.lastStepId = SDKEnum.LastStepEnum.Done.getValue();
        intent.putExtra("LAST_STEP", SdkSettings.lastStepId);
        intent.putExtra("CLIENT_SESSION_RESULT", SdkSettings.clientSession);
        setResult(RESULT_OK, intent);
        finish();
    }

    public final void replaceUiFragment(BaseCaptureFragment fragment) {
        // Fetched lazily so the method still works if called before setupFragments.
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.uiContainer, fragment);
        // commitNow applies the replacement synchronously, so the new fragment is in place when
        // this method returns.
        transaction.commitNow();
    }

    /**
     * Called from the second queued step; reads the frontHash set by the first step and stores the
     * raw response in livenessResult.
     */
    public static void checkLivenessResult(VnptFrontActivity context) {

        try {


            // Skipped when the upload already timed out, which leaves livenessResult empty.
            if(!context.networkTimeout){
                context.livenessResult = IdgApiClient.checkCardLiveness(context.frontHash);
            }

        }catch (InterruptedIOException e) {
            context.networkTimeout = true;
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // The finally block parses whatever livenessResult holds, even after a caught
            // exception, using the generic type supplied by ResponseTypeToken.
            if(!EkycUtils.isEmpty(context.livenessResult)) {
                Gson gson = new Gson();
                Type cmtType = new ResponseTypeToken(context).getType();
                BaseResultResponse<LivenessResult> resultResponse = gson.fromJson(context.livenessResult, cmtType);
                if(resultResponse != null && resultResponse.getMessage() != null) {
                    // The comparison below is reached only when the message equals this exact code
                    // and a liveness value is present.
                    if (resultResponse.getMessage().equals("IDG-00000000")) {
                        if(resultResponse.getObject().getLiveness() != null) {
                            // the outcome of this check is not used
                            resultResponse.getObject().getLiveness().equals("success");
                        }
                    }
                }
            }
        }
    }

    /**
     * Static wrapper so the queued lambda can call validateDocument on the activity.
     */
    public static void runValidateDocument(VnptFrontActivity context){
        context.validateDocument();
    }

    /**
     * Static entry used by ContinueAfterPostRunnable on the UI thread.
     */
    public static void runFinishWithResult(VnptFrontActivity context){
        context.finishWithResult();
    }


}
