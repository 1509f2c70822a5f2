/*
 * Shows a one-button message dialog whose text is parsed as HTML, and ends the whole process when
 * that button is pressed. The activity and message are captured at construction, and all the work
 * happens in run. Because run builds a dialog and touches its window and views, it has to run on
 * the activity's UI thread, for example through runOnUiThread.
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

public class ExitDialogRunnable implements Runnable {
    public final Activity activity;
    public final String message;

    public ExitDialogRunnable(Activity activity, String message) {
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
        final AlertDialog dialog = builder.create();
        // Only touches outside the dialog are blocked; setCancelable is never called, so the back
        // key can still close the dialog without exiting.
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();

        TextView text_message = dialogView.findViewById(R.id.text_message);
        Button btnYes = dialogView.findViewById(R.id.btnYes);

        // The two-argument fromHtml with FROM_HTML_MODE_COMPACT exists only from API 24 (N), so
        // older devices fall back to the single-argument form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            text_message.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT));
        } else {
            text_message.setText(Html.fromHtml(message));
        }

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Unlike ToastDialogRunnable, which only finishes its activity, this stops the
                // process after the dialog is dismissed.
                System.exit(0);
            }
        });
    }
}
