/*
 * Shows each dialog helper on a plain AppCompatActivity and clicks its buttons, checking the texts
 * shown, the callback calls recorded in calls, which dialogs close, the clipboard and the click
 * log in SdkSettings.logBuffer. idle() runs the work a click posts on the main looper before
 * isShowing is checked.
 */
package app.ekyc.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import com.telviren.idg.sdk.R;

/**
 * DialogHelper and the dialog runnables called as a library, on a plain host activity.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {

    private Activity activity;
    /**
     * Records callback calls in order, so a test checks both which button fired and that no other
     * did.
     */
    private final List<String> calls = new ArrayList<>();
    private final DialogHelper.DialogCallback callback = new DialogHelper.DialogCallback() {
        @Override
        public void onConfirm() {
            calls.add("confirm");
        }

        @Override
        public void onCancel() {
            calls.add("cancel");
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void confirmDialogSendsOkAndCancelToTheCallback() {
        DialogHelper.showConfirmDialog(activity, "Title", "Message", callback);
        // OK on the first dialog records confirm; Cancel on the second records cancel and closes
        // that dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        DialogHelper.showConfirmDialog(activity, "Title", "Message", callback);
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Message", shadowOf(second).getMessage().toString());
        second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(List.of("confirm", "cancel"), calls);
        assertFalse(second.isShowing());
    }

    @Test
    public void htmlToastShowsTheTextAndItsButtonFinishesTheActivity() {
        DialogHelper.showHtmlToast(activity, "<b>Card</b> expired");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The tags are rendered rather than shown, so the text view holds only the plain words.
        assertEquals("Card expired", text(dialog, R.id.text_message));
        dialog.findViewById(R.id.btnYes).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resultDialogTextsCopyAndReturn() {
        // The step id starts the click log line, joined by "_" to a number, OnClick and the button
        // id; (?s) lets earlier lines come before it.
        SdkSettings.stepId = "ResultScreen";
        DialogHelper.showResultDialog(activity, true, false, "{\"logID\":\"42\"}", callback);
        AlertDialog success = DialogHelper.dialog;
        assertEquals(activity.getString(R.string.ekyc_liveness_success), text(success, R.id.tvContent));
        assertEquals("{\"logID\":\"42\"}", text(success, R.id.tvLogId));
        // Accept copies the log text to the clipboard without calling the callback; only Return
        // records confirm.
        success.findViewById(R.id.btnAccept).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("{\"logID\":\"42\"}", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        success.findViewById(R.id.btnReturn).performClick();
        idle();
        assertFalse(success.isShowing());
        assertEquals(List.of("confirm"), calls);
        assertTrue(SdkSettings.logBuffer.toString().matches("(?s)(.*\\n)?ResultScreen_\\d+_OnClick_btnReturn\\n"));

        // A failure with the network flag shows the network error; without it, the fake-liveness
        // text.
        DialogHelper.showResultDialog(activity, false, true, "", callback);
        AlertDialog network = DialogHelper.dialog;
        assertEquals(activity.getString(R.string.ekyc_error_network), text(network, R.id.tvContent));
        DialogHelper.showResultDialog(activity, false, false, "", callback);
        assertEquals(activity.getString(R.string.ekyc_fake_liveness), text(DialogHelper.dialog, R.id.tvContent));
        // each return button closes its own dialog
        network.findViewById(R.id.btnReturn).performClick();
        idle();
        assertFalse(network.isShowing());
        assertTrue(DialogHelper.dialog.isShowing());
    }

    @Test
    public void retrySheetClosesOnRetry() {
        DialogHelper.showRetryDialog(activity);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(R.id.tvRetry).performClick();
        idle();
        assertFalse(sheet.isShowing());
        // Retry logs its click in the same format, ending with the view id.
        assertTrue(SdkSettings.logBuffer.toString().endsWith("_OnClick_tvRetry\n"));
    }

    @Test
    public void exitDialogShowsTheHtmlMessage() {
        new ExitDialogRunnable(activity, "Session <i>ended</i>").run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Session ended", text(dialog, R.id.text_message));
    }
}
