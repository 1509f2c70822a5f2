/*
 * Runnable that shows the result of the QR-code comparison on ResultFragment's qrResultText: the
 * match message in green when matched is true, otherwise the mismatch message in red.
 */
package app.ekyc.ui;

import com.telviren.idg.sdk.R;

public class QrMatchUpdater implements Runnable {
    /**
     * Fixed at construction; it alone decides which of the two messages run shows.
     */
    public final boolean matched;
    public final ResultFragment fragment;

    public QrMatchUpdater(ResultFragment fragment, boolean matched) {
        this.fragment = fragment;
        this.matched = matched;
    }


    @Override
    public void run() {
        if (matched) {
            fragment.qrResultText.setTextColor(fragment.getResources().getColor(R.color.md_green_600));
            fragment.qrResultText.setText(R.string.ekyc_result_ocr_match_qrcode);
        }
        else {
            fragment.qrResultText.setTextColor(fragment.getResources().getColor(R.color.md_red_600));
            fragment.qrResultText.setText(R.string.ekyc_result_ocr_not_match_qr_code);
        }
    }
}
