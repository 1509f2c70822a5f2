package app.ekyc.ui2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.utils.SDKEnum;

/**
 * Utility class for displaying SDK dialogs.
 * Includes: confirm dialogs, toast dialogs, retry capture and result dialogs.
 */
public class DialogHelper
{
    /**
     * Holds the dialog most recently built by showResultDialog. Each call overwrites it; each
     * return button dismisses its own dialog.
     */
    public static AlertDialog dialog;

    /**
     * Shows a generic confirmation dialog.
     * @param context activity context for displaying the dialog
     * @param title dialog title
     * @param message dialog body message
     * @param callback listener for confirm/cancel actions
     */
    public static void showConfirmDialog(Context context, String title, String message, DialogCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();

                        // The dialog is dismissed before the callback runs. callback must be
                        // non-null, or clicking throws NullPointerException.
                        callback.onConfirm();
                    }
                })
                .setNegativeButton(context.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();

                        callback.onCancel();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // AlertDialog creates its buttons during show(), so the colors can only be applied after
        // show().
        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (positiveButton != null && negativeButton != null) {
            negativeButton.setTextColor(context.getResources().getColor(R.color.color_gray));
            positiveButton.setTextColor(context.getResources().getColor(R.color.color_blue));
        }
    }

    /**
     * Shows an HTML message dialog on the UI thread; its button finishes the activity.
     */
    public static void showHtmlToast(Activity activity, String message) {
        ToastDialogRunnable toastDialogRunnable = new ToastDialogRunnable(activity, message);
        activity.runOnUiThread(toastDialogRunnable);
    }

    /**
     * Shows a Dialog displaying the result of an eKYC process.
     * Controls status icon and message based on result.
     *
     * @param activity         Parent Activity.
     * @param isSuccess        true shows the success status.
     * @param isNetworkError   on failure, true shows the network error message instead of the fake liveness one.
     * @param jsonResponse     text shown in the log id field and copied to the clipboard.
     * @param callback         notified when the return button is clicked.
     */
    @SuppressLint({"CheckResult", "SetTextI18n"})
    public static void showResultDialog(final Activity activity, final boolean isSuccess,
                                        final boolean isNetworkError, final String jsonResponse, final DialogCallback callback) {
        // With a null activity nothing is shown and the callback is never invoked.
        if (activity == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);

        // Inflate layout
        LayoutInflater inflater = LayoutInflater.from(activity);
        @SuppressLint("InflateParams")
        final View view = inflater.inflate(R.layout.dialog_show_alert_qrcode, null);

        // Initialize views
        TextView btnCopy = view.findViewById(R.id.btnAccept);
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        ImageView imgStatus = view.findViewById(R.id.imgStatus);
        TextView tvContent = view.findViewById(R.id.tvContent);
        TextView tvLogID = view.findViewById(R.id.tvLogId);
        TextView btnReturn = view.findViewById(R.id.btnReturn);

        tvTitle.setText(R.string.ekyc_notice_from_contest);
        // The layout's accept button is the QR dialog's OK; here it copies the reply.
        btnCopy.setText(R.string.ekyc_copy);
        // The cast assumes the button background is a GradientDrawable. The color is applied only
        // to negative (high-alpha ARGB) values.
        if (SdkSettings.isCustomColor) {
            if (SdkSettings.buttonColor < 0) {
                GradientDrawable drawable = (GradientDrawable) btnCopy.getBackground();
                drawable.setColor(SdkSettings.buttonColor);
            }
        }

        // Set status icon and message
        if (isSuccess) {
            imgStatus.setImageResource(R.drawable.ekyc_ic_status_success);
            tvContent.setText(R.string.ekyc_liveness_success);
        } else {
            imgStatus.setImageResource(R.drawable.ekyc_ic_warning);
            // isNetworkError only matters on failure; on success it is ignored.
            if (isNetworkError) {
                tvContent.setText(R.string.ekyc_error_network);
            } else {
                tvContent.setText(R.string.ekyc_fake_liveness);
            }
        }

        // The same raw text is shown here and copied to the clipboard by btnCopy.
        tvLogID.setText(jsonResponse);
        final AlertDialog[] shown = new AlertDialog[1];
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shown[0] != null) {
                    shown[0].dismiss();
                }
                @SuppressLint("DefaultLocale")
                String log = SdkSettings.stepId + "_"
                        + System.currentTimeMillis() + "_"
                        + SDKEnum.ValueIdEnum.ON_CLICK.getValue() + "_"
                        + activity.getResources().getResourceEntryName(v.getId()) + "\n";
                SdkSettings.logBuffer.append(log);
                if (callback != null) {
                    callback.onConfirm();
                }

            }
        });
        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ClipboardManager clipboard =
                            (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("RESPONSE", jsonResponse);

                    if (clipboard != null) {
                        clipboard.setPrimaryClip(clip);
                    }
                    // The toast appears even when the clipboard service is null and nothing was
                    // copied.
                    Toast.makeText(activity, "Copied", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Build dialog
        builder.setView(view);
        // The dialog is not cancelable and btnCopy does not dismiss it, so btnReturn is the
        // only way to close it.
        builder.setCancelable(false);

        dialog = shown[0] = builder.create();
        Window window = dialog.getWindow();
        // A transparent window background lets the inflated layout's own shape define the visible
        // edges.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();
    }

    /**
     * Shows a dialog prompting the user to retry the document capture.
     *
     * @param context         Context to inflate the layout and attach the dialog.
     */
    public static void showRetryDialog(@NonNull Activity context) {
        // Any exception while inflating or showing is printed and swallowed, in which case no
        // dialog appears.
        try {
            LayoutInflater layoutInflater = context.getLayoutInflater();
            /*
             * Inflates the bottom sheet layout containing retry UI components
             */
            @SuppressLint("InflateParams")
            View sheetView = layoutInflater.inflate(R.layout.bottom_sheet_ekyc_retry_capture_document, null);

            TextView tvRetry = sheetView.findViewById(R.id.tvRetry);
            // This local dialog shadows the static field and is never stored, so it can only be
            // dismissed from its own button.
            Dialog dialog = new Dialog(context, R.style.EkycMaterialDialogSheet);
            dialog.setContentView(sheetView);
            dialog.setCancelable(false);
            dialog.getWindow()
                    .setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.show();

            /*
             * Sets the click listener for the retry button.
             */
            tvRetry.setOnClickListener(v -> {
                // Retry only dismisses and logs the click; no callback is notified.
                dialog.dismiss();
                String log = SdkSettings.stepId + "_"
                        + System.currentTimeMillis() + "_"
                        + SDKEnum.ValueIdEnum.ON_CLICK.getValue() + "_"
                        + context.getResources().getResourceEntryName(v.getId()) + "\n";
                SdkSettings.logBuffer.append(log);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback interface for dialog actions.
     */
    public interface DialogCallback {
        void onConfirm();

        void onCancel();
    }

}
