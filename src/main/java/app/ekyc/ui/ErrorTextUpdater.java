/*
 * Runnable that shows the generic error-code message in red on IdInfoFragment's error label. It
 * does this only when the label is currently blank, so a message already shown is kept unchanged.
 */
package app.ekyc.ui;

import app.ekyc.ui2.EkycUtils;
import com.telviren.idg.sdk.R;

public class ErrorTextUpdater implements Runnable{
    public final IdInfoFragment fragment;

    public ErrorTextUpdater(IdInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        String text = fragment.errorText.getText().toString();
        if(EkycUtils.isEmpty(text)){
            fragment.errorText.setText(fragment.getResources().getString(R.string.str_errorCode));
            fragment.errorText.setTextColor(fragment.getResources().getColor(R.color.md_red_600));
        }
    }
}
