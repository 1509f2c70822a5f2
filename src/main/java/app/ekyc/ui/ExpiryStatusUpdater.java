/*
 * Runnable that writes an expired or still-valid status into the fragment's validityText, choosing
 * the string and a red or green colour from the flag fixed at construction. Only the still-valid
 * branch also counts into the shared SdkSettings.validCount.
 */
package app.ekyc.ui;

import com.telviren.idg.sdk.R;

import app.ekyc.ui2.SdkSettings;

public class ExpiryStatusUpdater implements Runnable {

    public final IdInfoFragment validityFragment;
    public final boolean       expired;

    public ExpiryStatusUpdater(final IdInfoFragment frag, final boolean isExpired) {
        this.validityFragment = frag;
        this.expired = isExpired;
    }

    @Override
    public void run() {
        if(expired) {
            validityFragment.validityText.setText(R.string.rs_het_han);
            validityFragment.validityText.setTextColor(validityFragment.getResources().getColor(R.color.md_red_600));
        } else {
            // Each run with expired false adds one, so running the same instance twice counts
            // twice.
            SdkSettings.validCount++;
            validityFragment.validityText.setText(R.string.rs_con_han);
            validityFragment.validityText.setTextColor(validityFragment.getResources().getColor(R.color.md_green_600));
        }
    }

}
