/*
 * Runs the rear-side card capture step. It asks for camera permission, places a camera fragment
 * and a capture UI fragment, and receives captured bitmaps through onCaptured. A capture then
 * queues three tasks on the shared handler, in this order: upload of the back image to get a hash,
 * an optional card liveness check using that hash, and a finish task that moves to the UI thread
 * to build the result intent and close the activity. The timedOut, imageHash and livenessResult
 * fields carry state between these tasks and into the static helpers parseRearResult and
 * sendResult.
 */
package com.telviren.idg.sdk.activity;

import android.Manifest;
import android.app.Activity;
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

import util.random.Encryptor;
import idg.api.IdgApiClient;
import ekyc.core.common.internal.base.BaseIdentityActivity;
import ekyc.core.common.internal.base.ResponseTypeToken;
import app.ekyc.ui.Camera2Fragment;
import app.ekyc.ui.LegacyCameraFragment;
import app.ekyc.ui.RearCaptureFragment;
import app.ekyc.ui2.DialogHelper;
import app.ekyc.ui2.EkycUtils;
import app.ekyc.ui2.SdkSettings;

import com.google.gson.Gson;
import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.model.BaseResultResponse;
import com.telviren.idg.sdk.model.LivenessResult;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Acts as RearCaptureFragment's capture callback. initFragments registers this instance on the
 * fragment, so onCaptured is reached only after that method has run.
 */
public class VnptRearActivity extends BaseIdentityActivity implements RearCaptureFragment.CaptureCallback {

    /**
     * Matched in onRequestPermissionsResult to tell this activity's camera request apart from
     * other permission results.
     */
    private static final int PERMISSION_REQUEST_CODE = 20210;

    /**
     * Holds only the camera permission. init and requestCameraPermission read index 0 directly, so
     * reordering this array changes which permission they check.
     */
    public String[] PERMISSIONS = {Manifest.permission.CAMERA};

    public FragmentManager fragmentManager;

    public FragmentTransaction fragmentTransaction;

    /**
     * Immutable copy made in onCaptured. sendResult adds the image and hash extras only when this
     * is non-null and not recycled.
     */
    public Bitmap previewBitmap;

    /**
     * Hash from the back-image upload. It keeps its previous value if the upload is skipped or
     * throws, and that value is still passed to the liveness check.
     */
    public String imageHash = "";

    /**
     * Set when a request throws InterruptedIOException. Later requests are skipped while it is
     * true, and sendResult reports it as a timeout.
     */
    public boolean timedOut = false;

    /**
     * Raw JSON from the liveness check. It stays empty when the check is skipped or fails, and it
     * is sent as is under LIVENESS_CARD_REAR_RESULT.
     */
    public String livenessResult =  "";

    /**
     * Set instead of running the liveness check when isCardLivenessEnabled is off at capture time.
     */
    public boolean resultPending;

    @Override
    public int getLayoutId() {
        return R.layout.activity_vnpt_identity;
    }

    @Override
    public void init() {
        if (ContextCompat.checkSelfPermission(this, PERMISSIONS[0]) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
        }
        // The fragments are added even while permission is still missing, since the request is
        // asynchronous and its outcome arrives later in onRequestPermissionsResult.
        initFragments();
        IdgApiClient.resetState();
    }

    @Override
    public void onCaptured(Bitmap originalBitmap, Bitmap cardBitmap) {
        // A null or recycled bitmap ends the capture silently: no loading indicator, upload or
        // result follows.
        if (EkycUtils.anyNullOrRecycled(originalBitmap, cardBitmap)) return;
        // Copies with false are immutable and separate from the captured bitmaps. Auto-crop keeps
        // the full original; otherwise the card bitmap is kept.
        if (SdkSettings.isAutoCrop) {
            previewBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, false);
        } else {
            previewBitmap = cardBitmap.copy(Bitmap.Config.ARGB_8888, false);
        }

        // The loading shown here is hidden by SendResultTask just before the result is sent.
        showProcessing();

        // All three posts go to the same handler, so they run one after another in posting order.
        // The upload sets imageHash before the liveness task reads it, and the finish task runs
        // after both.
        handler.post(() -> {
            try {
                if (!timedOut) imageHash = IdgApiClient.processBackImage(getApplicationContext(), previewBitmap);

            } catch (InterruptedIOException e) {
                timedOut = true;
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        handler.post(() -> {
            // With card liveness off, no check request is made and livenessResult keeps its
            // current value for sendResult.
            if (SdkSettings.isCardLivenessEnabled) {
                VnptRearActivity.parseRearResult(VnptRearActivity.this);
            } else {
                resultPending = true;
            }
        });

        // Posted last so that the result is built only after the upload and liveness tasks have
        // run.
        handler.post(new FinishTask(this));
    }

    /**
     * Works only on the given activity's fields. onCaptured calls it from its second handler task.
     */
    public static void parseRearResult(VnptRearActivity activity){
        try {
            if (!activity.timedOut) {
                activity.livenessResult = IdgApiClient.checkCardLiveness(activity.imageHash);
            }
        } catch (InterruptedIOException e) {
            activity.timedOut = true;
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // The stored response is parsed even when the request failed
            if (!EkycUtils.isEmpty(activity.livenessResult)) {
                // ResponseTypeToken supplies the generic type, so Gson builds a BaseResultResponse
                // whose getObject() returns a LivenessResult.
                Type type = new ResponseTypeToken(activity).getType();
                Gson gson = new Gson();
                BaseResultResponse<LivenessResult> cardRLiveness = gson.fromJson(activity.livenessResult, type);
                // The response, its message and the liveness field are null-checked first because
                // any of them can be absent from the JSON.
                if (cardRLiveness != null && cardRLiveness.getMessage() != null
                        && cardRLiveness.getMessage().equals("IDG-00000000") && cardRLiveness.getObject().getLiveness() != null) {
                    boolean livenessSuccess = cardRLiveness.getObject().getLiveness().equals("success");
                }
            }
        }
    }

    public static void sendResult(VnptRearActivity activity) {
        Intent resultIntent = new Intent();

        // A lost connection takes precedence: with no network the extra reads no_connected even if
        // timedOut is set, and timedOut then stays true.
        if (!EkycUtils.isNetworkConnected(activity)) {
            resultIntent.putExtra("NETWORK_PROBLEM", "no_connected");
        } else if (activity.timedOut) {
            resultIntent.putExtra("NETWORK_PROBLEM", "timeout");
            // Cleared here so that a single timeout is reported in one result only.
            activity.timedOut = false;
        }

        resultIntent.putExtra("LIVENESS_CARD_REAR_RESULT", activity.livenessResult);
        if (!EkycUtils.isNullOrRecycled(activity.previewBitmap)) {
            // The image in the intent is loaded from the saved rear_preview entry through
            // Encryptor. previewBitmap only decides whether these extras are added.
            Bitmap bitmap = Encryptor.loadSavedImage(activity.getApplicationContext(),
                    "rear_preview");
            resultIntent.putExtra("REAR_IMAGE", bitmap);
            resultIntent.putExtra("HASH_REAR", activity.imageHash);
        }

        // The client session is added on every path, whatever the network state.
        resultIntent.putExtra("CLIENT_SESSION_RESULT", SdkSettings.clientSession);

        activity.setResult(Activity.RESULT_OK, resultIntent);
        activity.finish();
    }

    public final void initFragments() {
        fragmentManager = getSupportFragmentManager();
        // The transaction is committed once, at the end of this method, so both fragments are
        // attached together.
        fragmentTransaction = fragmentManager.beginTransaction();

        RearCaptureFragment rearCaptureFragment = RearCaptureFragment.newInstance();
        uiFragment = rearCaptureFragment;
        // This link routes captures from the UI fragment back to onCaptured.
        rearCaptureFragment.resultCallback = this;

        // Both camera variants use the tag CameraFragment, so a lookup by that tag finds whichever
        // one was added.
        if (EkycUtils.useAlternativeCamera()) {
            camera2Fragment = new Camera2Fragment();
            fragmentTransaction.add(R.id.cameraContainer, camera2Fragment, "CameraFragment");
        } else {
            legacyCameraFragment = new LegacyCameraFragment();
            fragmentTransaction.add(R.id.cameraContainer, legacyCameraFragment, "CameraFragment");
        }
        fragmentTransaction.add(R.id.uiContainer, uiFragment, "UIFragment");

        fragmentTransaction.commit();
    }

    public final void requestCameraPermission() {
        // When a rationale is due, the request waits for the user to confirm the dialog;
        // cancelling closes the activity.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSIONS[0])) {
            DialogHelper.showConfirmDialog(this, getResources().getString(R.string.title_request_permission),
                    getResources().getString(R.string.request_permission), new DialogHelper.DialogCallback() {
                        @Override
                        public void onConfirm() {
                            ActivityCompat.requestPermissions(VnptRearActivity.this, PERMISSIONS, PERMISSION_REQUEST_CODE);
                        }

                        @Override
                        public void onCancel() {
                            finish();
                        }
                    });
        } else {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_REQUEST_CODE) {
            HashMap<String, Integer> permissionMap = new HashMap<>();
            int deniedCount = 0;

            // Collects only the denied entries, keyed by permission name.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    permissionMap.put(permissions[i], grantResults[i]);
                    deniedCount++;
                }
            }

            if (deniedCount != 0) {
                for (Map.Entry<String, Integer> entry : permissionMap.entrySet()) {
                    // A false rationale after a denial is how Android signals that the user
                    // blocked further prompts, so that branch sends the user to the app's settings
                    // screen instead of asking again.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, entry.getKey())) {
                        DialogHelper.showConfirmDialog(this, getResources().getString(R.string.title_request_permission),
                                getResources().getString(R.string.request_permission), new DialogHelper.DialogCallback() {
                                    @Override
                                    public void onConfirm() {
                                        // Asks again for the whole array from this result, not
                                        // only the denied entries.
                                        ActivityCompat.requestPermissions(VnptRearActivity.this, permissions, PERMISSION_REQUEST_CODE);
                                    }

                                    @Override
                                    public void onCancel() {
                                        finish();
                                    }
                                });
                    } else {
                        DialogHelper.showConfirmDialog(this, getResources().getString(R.string.title_request_permission),
                                getResources().getString(R.string.request_permission_denied), new DialogHelper.DialogCallback() {
                                    @Override
                                    public void onConfirm() {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                                        startActivity(intent);
                                        // The activity finishes as soon as settings open and does
                                        // not wait for the user to return.
                                        finish();
                                    }

                                    @Override
                                    public void onCancel() {
                                        finish();
                                    }
                                });
                    }

                    // Only the first denied entry gets a dialog. HashMap order is unspecified, so
                    // with several denials which one is shown is not fixed.
                    break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder;
        if (EkycUtils.useAlternativeCamera()) {
            // With the Camera2 API the dialog takes the Material alert theme; otherwise the
            // activity's theme.
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }

        builder.setTitle(R.string.ekyc_notice_from_contest)
                .setMessage(R.string.back_pressed_guide_msg)
                .setPositiveButton(R.string.back_pressed_guide_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Finishing without setResult leaves the caller with RESULT_CANCELED and
                        // no extras.
                        finish();
                    }
                })
                .setNegativeButton(R.string.back_pressed_guide_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling only closes the dialog, and capture stays open.
                        dialog.cancel();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Runs as the last queued capture task and hands the final step to the UI thread, where
     * hideLoading and finish are called.
     */
    public static class FinishTask implements Runnable {
        public final VnptRearActivity activity;

        public FinishTask(VnptRearActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            this.activity.runOnUiThread(new SendResultTask(this));
        }

        public static class SendResultTask implements Runnable {
            public final FinishTask task;

            public SendResultTask(FinishTask task) {
                this.task = task;
            }

            @Override
            public void run() {
                // Loading is hidden before sendResult finishes the activity.
                this.task.activity.hideLoading();
                VnptRearActivity.sendResult(this.task.activity);
            }
        }
    }
}
