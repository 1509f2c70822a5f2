/*
 * Runnable that puts the document-photo message, in red, into the general, passport and driver
 * error labels of ResultFragment. It changes views, which Android allows only on the UI thread.
 * Both ways of reading the string give the same text.
 */
package app.ekyc.ui;

import com.telviren.idg.sdk.R;

public class DocumentPhotoUpdater implements Runnable{
    public final ResultFragment fragment;

    public DocumentPhotoUpdater(ResultFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.errorText.setText(fragment.getResources().getString(R.string.document_photo));
        fragment.errorText.setTextColor(fragment.getResources().getColor(R.color.md_red_600));
        fragment.passportErrorText.setText(fragment.getString(R.string.document_photo));
        fragment.passportErrorText.setTextColor(fragment.getResources().getColor(R.color.md_red_600));
        fragment.driverErrorText.setText(fragment.getString(R.string.document_photo));
        fragment.driverErrorText.setTextColor(fragment.getResources().getColor(R.color.md_red_600));
    }
}
