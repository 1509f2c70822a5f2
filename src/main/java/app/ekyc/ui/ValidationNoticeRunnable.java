/*
 * Appends red error lines to an IdInfoFragment's validationText for each flag that is set, and
 * must run on the UI thread because it changes a TextView. A message is added on a new line only
 * if the text does not already contain it, so running again with the same flags adds nothing. The
 * date-of-birth, gender and post-code mismatches mark the data invalid, which suppresses the edit
 * and not-valid messages; the invalid date message does not.
 */
package app.ekyc.ui;

import android.annotation.SuppressLint;

import com.telviren.idg.sdk.R;

public class ValidationNoticeRunnable implements Runnable {
    public final boolean dobMismatch;
    public final boolean genderMismatch;
    public final boolean postCodeMismatch;
    public final boolean invalidDob;
    public final boolean needsEdit;
    public final boolean notValid;
    public final IdInfoFragment fragment;

    public ValidationNoticeRunnable(IdInfoFragment fragment, boolean dobMismatch, boolean genderMismatch,
            boolean postCodeMismatch, boolean invalidDob, boolean needsEdit,
            boolean notValid) {
        this.fragment = fragment;
        this.dobMismatch = dobMismatch;
        this.genderMismatch = genderMismatch;
        this.postCodeMismatch = postCodeMismatch;
        this.invalidDob = invalidDob;
        this.needsEdit = needsEdit;
        this.notValid = notValid;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void run() {
        // Only the three mismatch flags clear this, and it gates the last two messages.
        boolean isValid = true;
        
        if (this.dobMismatch) {
            isValid = false;
            // Each check rereads the text so that later messages append to earlier ones. Starting
            // from empty text, the result begins with a line break followed by the message.
            String initValue = fragment.validationText.getText().toString();
            if (!initValue.contains(fragment.getString(R.string.id_not_match_dob))) {
                fragment.validationText.setText(initValue + "\n" + fragment.getString(R.string.id_not_match_dob));
                // The red color applies to the whole text, including lines that were there before.
                fragment.validationText.setTextColor(fragment.getResources()
                    .getColor(R.color.md_red_600));
            }
        }
        
        if (this.genderMismatch) {
            isValid = false;
            String initValue = fragment.validationText.getText().toString();
            if (!initValue.contains(fragment.getString(R.string.id_not_match_gender))) {
                fragment.validationText.setText(initValue + "\n" + fragment.getString(R.string.id_not_match_gender));
                fragment.validationText.setTextColor(fragment.getResources()
                    .getColor(R.color.md_red_600));
            }
        }
        
        if (this.postCodeMismatch) {
            isValid = false;
            String initValue = fragment.validationText.getText().toString();
            if (!initValue.contains(fragment.getString(R.string.id_not_match_post_code))) {
                fragment.validationText.setText(
                    initValue + "\n" + fragment.getString(R.string.id_not_match_post_code));
                fragment.validationText.setTextColor(fragment.getResources()
                    .getColor(R.color.md_red_600));
            }
        }
        
        // Unlike the mismatches, this message leaves isValid true.
        if (this.invalidDob) {
            String initValue = fragment.validationText.getText().toString();
            if (!initValue.contains(fragment.getString(R.string.invalid_dob))) {
                fragment.validationText.setText(
                    initValue + "\n" + fragment.getString(R.string.invalid_dob));
                fragment.validationText.setTextColor(fragment.getResources()
                    .getColor(R.color.md_red_600));
            }
        }
        
        // Reached only when no mismatch flag is set; needsEdit and notValid can then both add
        // lines.
        if (isValid) {
            if (this.needsEdit) {
                String initValue = fragment.validationText.getText().toString();
                if (!initValue.contains(fragment.getString(R.string.id_edit))) {
                    fragment.validationText.setText(initValue + "\n" + fragment.getString(R.string.id_edit));
                    fragment.validationText.setTextColor(fragment.getResources()
                        .getColor(R.color.md_red_600));
                }
            }
            if (this.notValid) {
                String initValue = fragment.validationText.getText().toString();
                if (!initValue.contains(fragment.getString(R.string.id_not_valid))) {
                    fragment.validationText.setText(initValue + "\n" + fragment.getString(R.string.id_not_valid));
                    fragment.validationText.setTextColor(fragment.getResources()
                        .getColor(R.color.md_red_600));
                }
            }
        }
    }
}
