/*
 * Runnable that turns a JSON add-face response into UI state. It parses the text with the
 * fragment's Gson, treats only the message IDG-00000000 as success, and then writes the success
 * message in green to the general, passport and driver add-face labels. Any other message, a null
 * response or a parse error shows the failure state through showAddFaceFail.
 */
package app.ekyc.ui;

import com.google.gson.reflect.TypeToken;
import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.model.BaseResultResponse;

public class SuccessResponseHandler implements Runnable {

    public final ResultFragment fragment;
    public final String json;

    public SuccessResponseHandler(ResultFragment fragment, String json){
        this.fragment = fragment;
        this.json = json;
    }

    @Override
    public void run() {
        // Stays false for a null response or a null or empty message, which leads to the failure
        // display below.
        boolean successAddFace = false;
        try {
            BaseResultResponse response = fragment.gson.fromJson(json, new TypeToken<BaseResultResponse>() {
            }.getType());
            if (response != null && response.getMessage() != null && !response.getMessage().isEmpty()) {
                // An exact, case-sensitive match; a message such as idg-00000000 counts as
                // failure.
                successAddFace = response.getMessage().equals("IDG-00000000");
            }
        } catch (Exception e) {
            // Exceptions, such as a syntax error Gson raises for malformed JSON, show the failure
            // state and end the run without touching the success labels.
            e.printStackTrace();
            fragment.showAddFaceFail();
            return;
        } catch (Throwable t) {
            // Errors and other throwables still get the failure display and are then passed on to
            // the caller.
            fragment.showAddFaceFail();
            throw t;
        }
        if (successAddFace) { //IDG-00000000
            fragment.addFaceText.setText(fragment.getResources().getString(R.string.ekyc_add_face_success));
            fragment.addFaceText.setTextColor(fragment.getResources().getColor(R.color.md_green_600));
            fragment.passportAddFaceText.setText(fragment.getResources().getString(R.string.ekyc_add_face_success));
            fragment.passportAddFaceText.setTextColor(fragment.getResources().getColor(R.color.md_green_600));
            fragment.driverAddFaceText.setText(fragment.getResources().getString(R.string.ekyc_add_face_success));
            fragment.driverAddFaceText.setTextColor(fragment.getResources().getColor(R.color.md_green_600));
        } else {
            fragment.showAddFaceFail();
        }
    }
}
