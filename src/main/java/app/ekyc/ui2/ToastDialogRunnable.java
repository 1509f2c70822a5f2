/*
 * Shows a one-button HTML message dialog on top of an activity and finishes that activity when the
 * button is pressed. DialogHelper.showHtmlToast builds one and posts it with runOnUiThread,
 * because run creates a dialog and touches its views. The dialog cannot be cancelled, so the
 * button is the only way out.
 */
package app.ekyc.ui2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telviren.idg.sdk.R;

public class ToastDialogRunnable implements Runnable {
    public final Activity activity;
    public final String message;

    public ToastDialogRunnable(Activity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        @SuppressLint("InflateParams")
        View dialogView = inflater.inflate(R.layout.custom_dialog_show_toast, null);
        builder.setView(dialogView);
        final androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // With both touch-outside and back-key cancelling turned off, btnYes is the only path that
        // closes the dialog and the activity.
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
        TextView text_message = dialogView.findViewById(R.id.text_message);
        Button btnYes = dialogView.findViewById(R.id.btnYes);
        // FROM_HTML_MODE_COMPACT needs API 24 (N); below that, the single-argument fromHtml is
        // used.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            text_message.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT));
        } else {
            text_message.setText(Html.fromHtml(message));
        }
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing before finish keeps the dialog's window from outliving its activity,
                // which would otherwise be reported as a leaked window.
                dialog.dismiss();
                activity.finish();
            }
        });

    }
}
