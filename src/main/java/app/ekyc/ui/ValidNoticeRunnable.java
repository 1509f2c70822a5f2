package app.ekyc.ui;

import app.ekyc.ui2.SdkSettings;

import com.telviren.idg.sdk.R;

/**
 * Shows the green valid notice and increments SdkSettings.validCount. It does nothing when valid
 * is false. It must run on the UI thread because it updates a TextView.
 */
public class ValidNoticeRunnable implements Runnable {
    public final boolean valid;
    public final IdInfoFragment fragment;

    public ValidNoticeRunnable(IdInfoFragment fragment, boolean valid) {
        this.fragment = fragment;
        this.valid = valid;
    }

    @Override
    public void run() {
        if (valid) {
            SdkSettings.validCount++;
            this.fragment.validationText.setText(R.string.ekyc_valid_notice);
            this.fragment.validationText.setTextColor(fragment.getResources().getColor(R.color.md_green_600));
        }
    }
}
