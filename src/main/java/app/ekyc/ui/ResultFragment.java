/*
 * Shows the outcome of a document capture: the recognised fields, a confidence icon per field,
 * status lines, and previews of the captured images. When the view is created, bindViews makes one
 * of three panels visible, based on static SdkSettings. The panels are identity or military card,
 * passport, and driver license. bindViews also decodes the saved preview bitmaps. Host code then
 * passes the server JSON to showResult, which uses Gson to read the status message and the
 * warning. fillTextField and the show*Probs methods then read field values and probabilities again
 * with org.json from the shared resultJson string. Liveness and add-face outcomes update the
 * matching row on all three panels at once. Taps switch between the result layout and a full-size
 * review layout, and the exit button notifies ExitListener and finishes the activity.
 */
package app.ekyc.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.makeramen.roundedimageview.RoundedImageView;
import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.model.BaseResultResponse;
import com.telviren.idg.sdk.model.DriverLicense;
import com.telviren.idg.sdk.model.IdentityCard;
import com.telviren.idg.sdk.model.LivenessResult;
import com.telviren.idg.sdk.model.Passport;
import com.telviren.idg.sdk.utils.SDKEnum;

import de.hdodenhof.circleimageview.CircleImageView;

import idg.api.IdgApiClient;
import util.random.Encryptor;
import app.ekyc.ui2.EkycUtils;
import app.ekyc.ui2.SdkSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result screen of the capture flow. Every widget is a public field that bindViews assigns on each
 * view creation. The four entry points showResult, showLivenessResult, showLivenessFail and
 * showAddFaceFail post their work with runOnUiThread on the host activity, and do nothing when
 * getHostActivity returns null.
 */
public class ResultFragment extends BaseCaptureFragment {

    /**
     * Inflated root view. fillTextField looks up each field TextView in it by id, so onCreateView
     * must have run before any result is rendered.
     */
    public View rootView;
    /**
     * Confidence icons on the identity panel, each set to ic_correct or ic_not_correct.
     * showIdentityProbs sets most of them, setIssueDateIcon sets issueDateProbIcon, and
     * fillTextField sets idProbIcon from the per-character id probabilities.
     */
    public ImageView idProbIcon, nameProbIcon, birthDayProbIcon, recentLocationIcon, issueDateProbIcon, originLocationIcon;
    /**
     * Passport panel icons, set by showPassportProbs and setIssueDateIcon. passportOriginIcon
     * follows issue_place_prob.
     */
    public ImageView passportIdIcon, passportNameIcon, passportGenderIcon, passportBirthDayIcon, passportBirthPlaceIcon, passportIssueDateIcon, passportValidDateIcon, passportOriginIcon;
    /**
     * Driver panel icons. driverBirthPlaceIcon follows recent_location_prob. driverRankIcon is the
     * only icon that is hidden when its probability key is absent.
     */
    public ImageView driverIdIcon, driverNameIcon, driverGenderIcon, driverBirthDayIcon, driverBirthPlaceIcon, driverIssueDateIcon, driverValidDateIcon, driverOriginIcon, driverRankIcon;
    public ImageView validDateIdIcon;
    /**
     * The liveness and add-face texts come in one per panel, and the show methods always write all
     * three with the same text and colour.
     */
    public TextView compareResultText, livenessText, addFaceText, passportLivenessText, passportCompareText, passportAddFaceText, driverLivenessText, driverCompareText, driverAddFaceText, sdkVersionText, serverVersionText, qrResultText;
    /**
     * The three document panels. bindViews makes exactly one visible for the recognised document
     * types. validDateLayout is the valid-date row, shown only for CCGC identity cards.
     */
    public LinearLayout identityLayout, passportLayout, driverLayout, validDateLayout;
    /**
     * Optional rows on each panel, shown or hidden by bindViews from the settings. hideAllLayouts
     * hides the compare, liveness and add-face rows.
     */
    public LinearLayout livenessIdLayout, compareIdLayout, passportLivenessLayout, passportCompareLayout, driverLivenessLayout, driverCompareLayout, addFaceIdLayout, passportAddFaceLayout, driverAddFaceLayout, qrCodeLayout;
    /**
     * One status line per panel. showResult writes only the line of the current document type: a
     * green notice, the first warning in yellow, or a red error.
     */
    public TextView  errorText, passportErrorText, driverErrorText;
    /**
     * The click listener swaps resultLayout and reviewLayout, so only one of them is shown after a
     * thumbnail or back tap.
     */
    public RelativeLayout resultLayout, reviewLayout, titleLayout;
    /**
     * The review and front/rear thumbnails show the decoded card bitmaps. previewImage is the
     * full-size target for card images.
     */
    public RoundedImageView frontReviewImage, rearReviewImage, previewImage, rearImage, frontImage;
    /**
     * The portrait thumbnails and previewPortraitImage, the full-size portrait view. The listener
     * shows previewPortraitImage or previewImage, never both.
     */
    public CircleImageView portraitReviewImage, previewPortraitImage, portraitImage;
    public Button exitButton, backButton;
    /**
     * HTML form of the id, rebuilt by fillTextField for the "id" key. Each character whose
     * probability is below SdkSettings.matchThreshold is wrapped in a red font tag.
     */
    public String idProbsHtml = "";
    public LinearLayout tradeMarkLayout;
    /**
     * Placeholder from R.string.unknown_msg, loaded in onCreateView. fillTextField shows it for
     * empty or unreadable values. fillTextField also compares the value against it to decide
     * whether the id row gets the HTML form.
     */
    public String unknownMessage = "";
    /**
     * Current response body. showResult stores the raw JSON here before parsing, and fillTextField
     * and the show*Probs methods reparse it. When the response is null or unparsable, it is
     * overwritten with the ekyc_error_ocr_not_extract string, which is no longer JSON.
     */
    public String resultJson = "";
    /**
     * Decoded in bindViews and kept so the click listener can put the image into previewImage
     * later. It is null when the preview file could not be decoded.
     */
    public Bitmap frontBitmap;
    public Bitmap rearBitmap;
    public Bitmap portraitBitmap;
    /**
     * One Gson instance reused for every typed parse. The anonymous TypeToken subclasses give it
     * the generic BaseResultResponse type at runtime.
     */
    public Gson gson = new Gson();

    /**
     * The argument bundle stays empty. The screen takes all its configuration from static
     * SdkSettings.
     */
    public static ResultFragment newInstance() {
        Bundle args = new Bundle();

        ResultFragment fragment = new ResultFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Binds every view before loading unknownMessage, so the widgets exist before any show call.
     * Because bindViews runs on each view creation, the preview bitmaps and step markers are
     * refreshed every time the view is recreated.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_ekyc_result, container, false);
        bindViews(rootView);
        unknownMessage = getString(R.string.unknown_msg);
        return rootView;
    }

    /**
     * Called by the click listener without a null check. The host must assign it before the user
     * can press the exit button.
     */
    public ExitListener exitListener;

    /**
     * Hides the compare, liveness and add-face rows of all three panels, plus both portrait
     * thumbnails. Document images and field rows are left as they are.
     */
    public void hideAllLayouts(){
        compareIdLayout.setVisibility(View.GONE);
        passportCompareLayout.setVisibility(View.GONE);
        driverCompareLayout.setVisibility(View.GONE);
        livenessIdLayout.setVisibility(View.GONE);
        passportLivenessLayout.setVisibility(View.GONE);
        driverLivenessLayout.setVisibility(View.GONE);
        addFaceIdLayout.setVisibility(View.GONE);
        passportAddFaceLayout.setVisibility(View.GONE);
        driverAddFaceLayout.setVisibility(View.GONE);
        portraitReviewImage.setVisibility(View.GONE);
        portraitImage.setVisibility(View.GONE);
    }

    /**
     * Renders one OCR response into the panel chosen by SdkSettings.documentType. Identity and
     * military cards share the IdentityCard model and the identity views, while passport and
     * driver license each have their own model and views. Status and warning come from the typed
     * response. Field rows and icons come from resultJson. A document type outside these four
     * leaves the screen untouched.
     */
    public void showResult(@NonNull final String json) {
        if (getHostActivity() != null) {
            getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // This must come before the fillTextField and show*Probs calls below, because
                    // they parse this field rather than the typed response.
                    resultJson = json;
                    // Military cards take the identity path, so both write to the same identity
                    // panel views.
                    if(SdkSettings.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue() || SdkSettings.documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()){
                        BaseResultResponse responseData;
                        try {
                            // Gson throws on malformed JSON, which the outer catch reports as
                            // cannot_connect_server. An empty body gives null, which the else
                            // branch below handles.
                            responseData = gson.fromJson(json, new TypeToken<BaseResultResponse<IdentityCard>>() {
                            }.getType());
                            if (responseData != null) {
                                String msg = null;

                                // Kept in its own try, so a failure here only leaves msg null,
                                // which leads to the red error-code line instead of aborting the
                                // branch.
                                try{
                                    msg = responseData.getMessage();
                                }catch (Exception e){
                                    Log.e("IDG_ResultFragment", "Cannot extract msg -> " + e);
                                }

                                String warningMsg = null;

                                try{
                                    // Only the first warning is used. A missing object or an empty
                                    // list makes this throw, and warningMsg then stays null, so
                                    // the green notice is shown.
                                    if( (( IdentityCard )responseData.getObject()).getWarning_msg() != null)
                                        warningMsg = ((IdentityCard) responseData.getObject()).getWarning_msg().get(0);
                                }catch (Exception e){
                                    Log.d("IDG_ResultFragment", "Cannot extract warning msg");
                                }



                                if(msg != null){
                                    // Only this exact message fills the rows and icons; every
                                    // other non-null message goes to the red error branch. For
                                    // example, a response with this message and warning list ["x"]
                                    // shows x in yellow and then fills all eight identity rows.
                                    if(msg.equals("IDG-00000000")) {
                                        try {
                                            // An empty first warning is treated like no warning
                                            // and gives the green valid notice.
                                            if (warningMsg != null && !warningMsg.isEmpty()){
                                                errorText.setText(warningMsg);
                                                errorText.setTextColor(getResources().getColor(R.color.md_yellow_600));
                                            }
                                            else {
                                                errorText.setText(getResources().getString(R.string.ekyc_valid_notice));
                                                errorText.setTextColor(getResources().getColor(R.color.md_green_600));
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // Each row reads the key of the same name from the
                                        // "object" of resultJson. For tv_id, fillTextField also
                                        // renders the per-character highlighting and sets
                                        // idProbIcon.
                                        fillTextField(R.id.tv_id, "id");
                                        fillTextField(R.id.tv_name, "name");
                                        fillTextField(R.id.tv_birth_day, "birth_day");
                                        fillTextField(R.id.tv_recent_location, "recent_location");
                                        fillTextField(R.id.tv_gender, "gender");
                                        fillTextField(R.id.tv_issue_date, "issue_date");
                                        fillTextField(R.id.tv_valid_date_id, "valid_date");
                                        fillTextField(R.id.tv_issue_place, "issue_place");
                                        // The id icon is not set here, because fillTextField
                                        // already set it from id_probs while filling tv_id.
                                        showIdentityProbs();
                                    }else {
                                        try {
                                            // The message is trimmed before comparison, so
                                            // surrounding whitespace still matches. For this
                                            // message, the inherited showMessage also receives
                                            // str_expert_token, and the red error line is still
                                            // written.
                                            if (responseData.getMessage().trim().equals("IDG-00000090")) {
                                                showMessage(getResources().getString(R.string.str_expert_token));
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        errorText.setText(getString(R.string.str_errorCode));
                                        errorText.setTextColor(getResources().getColor(R.color.md_red_600));
                                    }
                                } else {
                                    errorText.setText(getString(R.string.str_errorCode));
                                    errorText.setTextColor(getResources().getColor(R.color.md_red_600));
                                }
                            } else {
                                // A null parse result is reported like a connection failure.
                                // resultJson is replaced so later readers see the error text
                                // instead of the old JSON.
                                errorText.setText(getResources().getString(R.string.cannot_connect_server));
                                errorText.setTextColor(getResources().getColor(R.color.md_red_600));

                                resultJson = getResources().getString(R.string.ekyc_error_ocr_not_extract);
                            }
                        } catch (Exception e) {
                            // Reached on a Gson parse error or on any exception not caught inside
                            // the branch. Rows already filled stay filled while the status line
                            // switches to cannot_connect_server.
                            e.printStackTrace();
                            errorText.setText(getResources().getString(R.string.cannot_connect_server));
                            errorText.setTextColor(getResources().getColor(R.color.md_red_600));
                            Log.e("IDG_ResultFragment", "Cannot extract info -> " + e);
                            resultJson = getResources().getString(R.string.ekyc_error_ocr_not_extract);
                        }
                    }else if (SdkSettings.documentType == SDKEnum.DocumentTypeEnum.PASSPORT.getValue()) {
                        BaseResultResponse responseData;
                        try {
                            // Same flow as the identity branch, using the Passport model and the
                            // passport status line.
                            responseData = gson.fromJson(json, new TypeToken<BaseResultResponse<Passport>>() {
                            }.getType());
                            // resultJson already holds the raw response here, because it was
                            // assigned at the top of run.
                            Log.d("IDG_ResultFragment", "RESULT" + resultJson);
                            if (responseData != null) {
                                String msg = null;

                                try{
                                    msg = responseData.getMessage();
                                }catch (Exception e){
                                    Log.e("IDG_ResultFragment", "Cannot extract msg -> " + e);
                                }

                                String warningMsg = null;

                                try{
                                    // Same rule as for identity cards: only the first warning, and
                                    // any failure while reading it leaves warningMsg null.
                                    if( (( Passport )responseData.getObject()).getWarning_msg() != null)
                                        warningMsg = ((Passport) responseData.getObject()).getWarning_msg().get(0);
                                }catch (Exception e){
                                    Log.d("IDG_ResultFragment", "Cannot extract warning msg");
                                }



                                if(msg != null){
                                    if(msg.equals("IDG-00000000")) {
                                        try {
                                            if (warningMsg != null && !warningMsg.isEmpty()){
                                                passportErrorText.setText(warningMsg);
                                                passportErrorText.setTextColor(getResources().getColor(R.color.md_yellow_600));
                                            }
                                            else {
                                                passportErrorText.setText(getResources().getString(R.string.ekyc_valid_notice));
                                                passportErrorText.setTextColor(getResources().getColor(R.color.md_green_600));
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // Because the key is "id", fillTextField also needs
                                        // id_probs here. Without it, the row shows unknownMessage.
                                        // The coloured HTML is rendered only for tv_id, so this
                                        // row gets plain text.
                                        fillTextField(R.id.tv_id_passport, "id");
                                        fillTextField(R.id.tv_name_passport, "name");
                                        fillTextField(R.id.tv_gender_passport, "gender");
                                        fillTextField(R.id.tv_birth_day_passport, "birth_day");
                                        fillTextField(R.id.tv_birth_place_passport, "birth_place");
                                        fillTextField(R.id.tv_issue_date_passport, "issue_date");
                                        fillTextField(R.id.tv_valid_date_passport, "valid_date");
                                        fillTextField(R.id.tv_issue_place_passport, "issue_place");
                                        // Sets the passport icons from the *_prob values of the
                                        // same resultJson.
                                        showPassportProbs();
                                    }else {
                                        try {
                                            if (responseData.getMessage().trim().equals("IDG-00000090")) {
                                                showMessage(getResources().getString(R.string.str_expert_token));
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        passportErrorText.setText(getString(R.string.str_errorCode));
                                        passportErrorText.setTextColor(getResources().getColor(R.color.md_red_600));
                                    }
                                } else {
                                    passportErrorText.setText(getString(R.string.str_errorCode));
                                    passportErrorText.setTextColor(getResources().getColor(R.color.md_red_600));
                                }
                            } else {
                                passportErrorText.setText(getResources().getString(R.string.cannot_connect_server));
                                passportErrorText.setTextColor(getResources().getColor(R.color.md_red_600));

                                resultJson = getResources().getString(R.string.ekyc_error_ocr_not_extract);
                            }
                        } catch (Exception e) {
                            passportErrorText.setText(getResources().getString(R.string.cannot_connect_server));
                            passportErrorText.setTextColor(getResources().getColor(R.color.md_red_600));
                            Log.e("IDG_ResultFragment", "Cannot extract info -> " + e);
                            resultJson = getResources().getString(R.string.ekyc_error_ocr_not_extract);
                        }
                    }else if (SdkSettings.documentType == SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue()) {
                        BaseResultResponse responseData;
                        try {
                            // Same flow again, using the DriverLicense model and driverErrorText.
                            responseData = gson.fromJson(json, new TypeToken<BaseResultResponse<DriverLicense>>() {
                            }.getType());
                            Log.d("IDG_ResultFragment", "RESULT" + resultJson);
                            if (responseData != null) {
                                String msg = null;

                                try{
                                    msg = responseData.getMessage();
                                }catch (Exception e){
                                    Log.e("IDG_ResultFragment", "Cannot extract msg -> " + e);
                                }

                                String warningMsg = null;

                                try{
                                    if( (( DriverLicense )responseData.getObject()).getWarning_msg() != null)
                                        warningMsg = ((DriverLicense) responseData.getObject()).getWarning_msg().get(0);
                                }catch (Exception e){
                                    Log.d("IDG_ResultFragment", "Cannot extract warning msg");
                                }

                                if(msg != null) {
                                    if(msg.equals("IDG-00000000")) {
                                        try {
                                            if (warningMsg != null && !warningMsg.isEmpty()) {
                                                driverErrorText.setText(warningMsg);
                                                driverErrorText.setTextColor(getResources().getColor(R.color.md_yellow_600));
                                            } else {
                                                driverErrorText.setText(getResources().getString(R.string.ekyc_valid_notice));
                                                driverErrorText.setTextColor(getResources().getColor(R.color.md_green_600));
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // As on the passport panel, the "id" key makes
                                        // fillTextField require id_probs, and this row gets plain
                                        // text.
                                        fillTextField(R.id.tv_id_driver, "id");
                                        fillTextField(R.id.tv_name_driver, "name");
                                        fillTextField(R.id.tv_gender_driver, "gender");
                                        fillTextField(R.id.tv_birth_day_driver, "birth_day");
                                        // The driver birth-place row shows the recent_location
                                        // value. showDriverProbs colours its icon from
                                        // recent_location_prob to match.
                                        fillTextField(R.id.tv_birth_place_driver, "recent_location");
                                        fillTextField(R.id.tv_issue_date_driver, "issue_date");
                                        fillTextField(R.id.tv_valid_date_driver, "valid_date");
                                        fillTextField(R.id.tv_issue_place_driver, "issue_place");
                                        // Only the driver panel has a rank row. showDriverProbs
                                        // shows or hides its icon depending on whether rank_prob
                                        // exists.
                                        fillTextField(R.id.tv_rank_driver, "rank");
                                        showDriverProbs();
                                    }else {
                                        try {
                                            if (responseData.getMessage().trim().equals("IDG-00000090")) {
                                                showMessage(getResources().getString(R.string.str_expert_token));
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        driverErrorText.setText(getString(R.string.str_errorCode));
                                        driverErrorText.setTextColor(getResources().getColor(R.color.md_red_600));
                                    }
                                } else {
                                    driverErrorText.setText(getString(R.string.str_errorCode));
                                    driverErrorText.setTextColor(getResources().getColor(R.color.md_red_600));
                                }
                            } else {
                                driverErrorText.setText(getResources().getString(R.string.cannot_connect_server));
                                driverErrorText.setTextColor(getResources().getColor(R.color.md_red_600));

                                resultJson = getResources().getString(R.string.ekyc_error_ocr_not_extract);
                            }
                        } catch (Exception e) {
                            driverErrorText.setText(getResources().getString(R.string.cannot_connect_server));
                            driverErrorText.setTextColor(getResources().getColor(R.color.md_red_600));
                            Log.e("IDG_ResultFragment", "Cannot extract info -> " + e);
                            resultJson = getResources().getString(R.string.ekyc_error_ocr_not_extract);
                        }
                    }
                }
            });
        }
    }

    /**
     * Writes one liveness outcome to the liveness text of all three panels, so whichever panel is
     * visible shows it. The text is green only when the message is IDG-00000000 and the liveness
     * field equals "success". Every other path, including a parse failure, ends in red.
     */
    public void showLivenessResult(@NonNull final String json) {
        if (getHostActivity() != null) {
            getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shown unchanged when the response carries no message
                    String message = json;
                    BaseResultResponse responseData;
                    // Stays false on every early exit, so the finally block picks red unless the
                    // success check below is reached and passes.
                    boolean isSuccess = false;
                    try{
                        responseData = gson.fromJson(json, new TypeToken<BaseResultResponse<LivenessResult>>() {
                        }.getType());
                        if (responseData != null) {
                            // The text comes from liveness_msg, but the colour comes from the
                            // separate liveness field. A non-"success" liveness value therefore
                            // shows its message in red.
                            if (responseData.getMessage() != null && responseData.getMessage().equals("IDG-00000000")) {
                                message = (( LivenessResult )responseData.getObject()).getLiveness_msg();
                                String live = (( LivenessResult )responseData.getObject()).getLiveness();
                                if (live != null && live.equals("success")){
                                    isSuccess = true;
                                }
                            }else if(responseData.getMessage() != null){
                                try{
                                    message = (( LivenessResult )responseData.getObject()).getLiveness_msg();
                                }catch (Exception e){
                                    e.printStackTrace();
                                    message = IdgApiClient.getErrorMessage(getHostActivity(), responseData.getMessage());
                                }
                            }
                        } else {
                            // A null parse result, as from an empty body, is shown as a connection
                            // failure.
                            message = getResources().getString(R.string.cannot_connect_server);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        message = getResources().getString(R.string.cannot_connect_server);
                    } finally {
                        // finally runs on every path, including after a caught exception, so the
                        // three texts always change together and with one colour.
                        if (isSuccess) {
                            livenessText.setTextColor(getResources().getColor(R.color.md_green_600));
                            passportLivenessText.setTextColor(getResources().getColor(R.color.md_green_600));
                            driverLivenessText.setTextColor(getResources().getColor(R.color.md_green_600));
                        } else {
                            livenessText.setTextColor(getResources().getColor(R.color.md_red_600));
                            passportLivenessText.setTextColor(getResources().getColor(R.color.md_red_600));
                            driverLivenessText.setTextColor(getResources().getColor(R.color.md_red_600));
                        }

                        livenessText.setText(message);
                        passportLivenessText.setText(message);
                        driverLivenessText.setText(message);
                    }
                }
            });
        }
    }

    /**
     * Fixed red liveness_fail_mark on all three panels, with no parsing.
     */
    public void showLivenessFail() {
        if (getHostActivity() != null) {
            getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    livenessText.setTextColor(getResources().getColor(R.color.md_red_600));
                    passportLivenessText.setTextColor(getResources().getColor(R.color.md_red_600));
                    driverLivenessText.setTextColor(getResources().getColor(R.color.md_red_600));

                    livenessText.setText(getResources().getString(R.string.liveness_fail_mark));
                    passportLivenessText.setText(getResources().getString(R.string.liveness_fail_mark));
                    driverLivenessText.setText(getResources().getString(R.string.liveness_fail_mark));
                }
            });
        }
    }

    /**
     * Fixed red ekyc_add_face_fail text on all three panels' add-face rows, whichever panel is
     * visible.
     */
    public void showAddFaceFail() {
        if (getHostActivity() != null) {
            getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addFaceText.setText(getResources().getString(R.string.ekyc_add_face_fail));
                    addFaceText.setTextColor(getResources().getColor(R.color.md_red_600));
                    passportAddFaceText.setText(getResources().getString(R.string.ekyc_add_face_fail));
                    passportAddFaceText.setTextColor(getResources().getColor(R.color.md_red_600));
                    driverAddFaceText.setText(getResources().getString(R.string.ekyc_add_face_fail));
                    driverAddFaceText.setTextColor(getResources().getColor(R.color.md_red_600));
                }
            });
        }
    }

    /**
     * Looks up every view and sets initial visibility from SdkSettings. It also sets
     * SdkSettings.stepId and uiFragmentType as a side effect, so each view creation marks
     * the result step.
     */
    public final void bindViews(View view) {
        SdkSettings.stepId = SDKEnum.StepIdEnum.RESULT_SCREEN.getValue();
        uiFragmentType = SDKEnum.UIFragmentEnum.RESULT.getValue();

        resultLayout = (RelativeLayout) view.findViewById(R.id.resultLayout);
        exitButton = view.findViewById(R.id.btnExit);
        titleLayout = view.findViewById(R.id.rlTitleResult);
        // The title bar is hidden when upload mode is enabled and shown otherwise.
        if (SdkSettings.isUploadEnabled) {
            titleLayout.setVisibility(View.GONE);
        } else {
            titleLayout.setVisibility(View.VISIBLE);
        }

        identityLayout = (LinearLayout) view.findViewById(R.id.viewIndentity);
        errorText = (TextView) view.findViewById(R.id.tvError);
        compareResultText = (TextView) view.findViewById(R.id.tv_compare_result);
        livenessText = (TextView) view.findViewById(R.id.tv_check_live_id);
        addFaceText = (TextView) view.findViewById(R.id.tv_add_face_id);
        qrResultText = (TextView) view.findViewById(R.id.tv_result_qr_id);
        idProbIcon = (ImageView) view.findViewById(R.id.img_id_prob);
        nameProbIcon = (ImageView) view.findViewById(R.id.img_name_prob);
        birthDayProbIcon = (ImageView) view.findViewById(R.id.img_birth_day_prob);
        recentLocationIcon = (ImageView) view.findViewById(R.id.img_recent_location);
        issueDateProbIcon = (ImageView) view.findViewById(R.id.img_issue_date_prob);
        originLocationIcon = (ImageView) view.findViewById(R.id.img_origin_location);
        validDateIdIcon = (ImageView) view.findViewById(R.id.img_valid_date_id_prob);
        addFaceIdLayout = view.findViewById(R.id.llAddFaceId);
        livenessIdLayout = view.findViewById(R.id.llLivenessId);
        compareIdLayout = view.findViewById(R.id.llCompareId);
        qrCodeLayout = view.findViewById(R.id.llResultQRCodeId);
        validDateLayout = view.findViewById(R.id.llValidDate);
        // The QR row starts hidden. The document-type block below shows it again only for
        // identity-path documents with QR mode YES and identity type CCGC.
        qrCodeLayout.setVisibility(View.GONE);

        sdkVersionText = (TextView) view.findViewById(R.id.tv_version_sdk);
        serverVersionText = (TextView) view.findViewById(R.id.tv_version_server);

        passportLayout = view.findViewById(R.id.viewPassport);
        passportErrorText = (TextView) view.findViewById(R.id.tvErrorPassport);
        passportCompareText = (TextView) view.findViewById(R.id.tv_compare_result_passport);
        passportLivenessText = (TextView) view.findViewById(R.id.tv_check_live_passport);
        passportAddFaceText = (TextView) view.findViewById(R.id.tv_add_face_passport);
        passportIdIcon = (ImageView) view.findViewById(R.id.img_id_passport_prob);
        passportNameIcon = (ImageView) view.findViewById(R.id.img_name_passport_prob);
        passportGenderIcon = (ImageView) view.findViewById(R.id.img_gender_passport_prob);
        passportBirthDayIcon = (ImageView) view.findViewById(R.id.img_birth_day_passport_prob);
        passportBirthPlaceIcon = (ImageView) view.findViewById(R.id.img_birth_place_passport_prob);
        passportIssueDateIcon = (ImageView) view.findViewById(R.id.img_issue_date_passport_prob);
        passportOriginIcon = (ImageView) view.findViewById(R.id.img_origin_location_passport_prob);
        passportValidDateIcon = (ImageView) view.findViewById(R.id.img_valid_date_passport_prob);
        passportLivenessLayout = view.findViewById(R.id.llLivenessPassport);
        passportAddFaceLayout = view.findViewById(R.id.llAddFacePassport);
        passportCompareLayout = view.findViewById(R.id.llComparePassport);

        driverLayout = view.findViewById(R.id.viewDriver);
        driverErrorText = (TextView) view.findViewById(R.id.tvErrorDriver);
        driverCompareText = (TextView) view.findViewById(R.id.tv_compare_result_driver);
        driverLivenessText = (TextView) view.findViewById(R.id.tv_check_live_driver);
        driverAddFaceText = (TextView) view.findViewById(R.id.tv_add_face_driver);
        driverIdIcon = (ImageView) view.findViewById(R.id.img_id_driver_prob);
        driverNameIcon = (ImageView) view.findViewById(R.id.img_name_driver_prob);
        driverGenderIcon = (ImageView) view.findViewById(R.id.img_gender_driver_prob);
        driverBirthDayIcon = (ImageView) view.findViewById(R.id.img_birth_day_driver_prob);
        driverBirthPlaceIcon = (ImageView) view.findViewById(R.id.img_birth_place_driver_prob);
        driverIssueDateIcon = (ImageView) view.findViewById(R.id.img_issue_date_driver_prob);
        driverOriginIcon = (ImageView) view.findViewById(R.id.img_origin_location_driver_prob);
        driverValidDateIcon = (ImageView) view.findViewById(R.id.img_valid_date_driver_prob);
        driverRankIcon = (ImageView) view.findViewById(R.id.img_rank_driver_prob);
        driverLivenessLayout = view.findViewById(R.id.llLivenessDriver);
        driverAddFaceLayout = view.findViewById(R.id.llAddFaceDriver);
        driverCompareLayout = view.findViewById(R.id.llCompareDriver);

        frontReviewImage = (RoundedImageView) view.findViewById(R.id.imgFrontReview);
        rearReviewImage = (RoundedImageView) view.findViewById(R.id.imgRearReview);
        portraitReviewImage = (CircleImageView) view.findViewById(R.id.imgPortraitReview);
        tradeMarkLayout = (LinearLayout) view.findViewById(R.id.llTradeMark);
        reviewLayout = (RelativeLayout) view.findViewById(R.id.reviewLayout);
        backButton = view.findViewById(R.id.btnBack);
        previewPortraitImage = (CircleImageView) view.findViewById(R.id.imgPreviewPortrait);
        previewImage = (RoundedImageView) view.findViewById(R.id.imgPreview);
        rearImage = (RoundedImageView) view.findViewById(R.id.imgRear);
        frontImage = (RoundedImageView) view.findViewById(R.id.imgFront);
        portraitImage = (CircleImageView) view.findViewById(R.id.imgPortrait);

        // With the logo enabled, the layout's default trademark is shown unless a custom logo
        // source is configured with custom colours. When hideLogo is set, INVISIBLE keeps the
        // logo's space in the layout.
        if (SdkSettings.hideLogo == false) {
            tradeMarkLayout.setVisibility(View.VISIBLE);
            if (SdkSettings.isCustomColor && !EkycUtils.isEmpty(SdkSettings.logoSource)) {
                EkycUtils.loadLogo(tradeMarkLayout, getActivity(), SdkSettings.logoSource);
                // Writes into the existing layout params in place. dpToPx converts the configured
                // dp sizes to pixels.
                tradeMarkLayout.getLayoutParams().width = EkycUtils.dpToPx(SdkSettings.logoWidth);
                tradeMarkLayout.getLayoutParams().height = EkycUtils.dpToPx(SdkSettings.logoHeight);
            }
        } else {
            tradeMarkLayout.setVisibility(View.INVISIBLE);
        }

        // One shared listener serves every button and thumbnail and dispatches on the view id.
        exitButton.setOnClickListener(clickListener);
        frontReviewImage.setOnClickListener(clickListener);
        rearReviewImage.setOnClickListener(clickListener);
        portraitReviewImage.setOnClickListener(clickListener);
        rearImage.setOnClickListener(clickListener);
        frontImage.setOnClickListener(clickListener);
        portraitImage.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        // For the three recognised types exactly one panel is visible. For any other documentType,
        // all three keep the visibility defined in the layout.
        if(SdkSettings.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue() || SdkSettings.documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()){
            identityLayout.setVisibility(View.VISIBLE);
            passportLayout.setVisibility(View.GONE);
            driverLayout.setVisibility(View.GONE);
            // Checks the identity type as well as QR mode, so a military card with QR mode on
            // shows the QR row only if its identityType is CCGC.
            if(SdkSettings.qrCodeMode == SDKEnum.ActiveQRCode.YES.getValue() && SdkSettings.identityType == SDKEnum.TypeIdentity.CCGC.getValue()) {
                qrCodeLayout.setVisibility(View.VISIBLE);
            }
        } else if(SdkSettings.documentType == SDKEnum.DocumentTypeEnum.PASSPORT.getValue()) {
            identityLayout.setVisibility(View.GONE);
            passportLayout.setVisibility(View.VISIBLE);
            driverLayout.setVisibility(View.GONE);
        }else if(SdkSettings.documentType == SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue()) {
            identityLayout.setVisibility(View.GONE);
            passportLayout.setVisibility(View.GONE);
            driverLayout.setVisibility(View.VISIBLE);
        }

        // Chooses liveness row visibility by SDK version: STANDARD follows isTestMode and ADVANCED
        // follows isAutoCapture. Other versions leave the rows as they were.
        if(SdkSettings.sdkVersion == SDKEnum.VersionSDKEnum.STANDARD.getValue()){
            if(SdkSettings.isTestMode){
                livenessIdLayout.setVisibility(View.VISIBLE);
                passportLivenessLayout.setVisibility(View.VISIBLE);
                driverLivenessLayout.setVisibility(View.VISIBLE);
            }else {
                livenessIdLayout.setVisibility(View.GONE);
                passportLivenessLayout.setVisibility(View.GONE);
                driverLivenessLayout.setVisibility(View.GONE);
            }
        }else if(SdkSettings.sdkVersion == SDKEnum.VersionSDKEnum.ADVANCED.getValue()){
            if(SdkSettings.isAutoCapture){
                livenessIdLayout.setVisibility(View.VISIBLE);
                passportLivenessLayout.setVisibility(View.VISIBLE);
                driverLivenessLayout.setVisibility(View.VISIBLE);
            }else {
                livenessIdLayout.setVisibility(View.GONE);
                passportLivenessLayout.setVisibility(View.GONE);
                driverLivenessLayout.setVisibility(View.GONE);
            }
        }

        // The add-face rows on all three panels follow isAddFaceEnabled together.
        if (SdkSettings.isAddFaceEnabled == false) {
            addFaceIdLayout.setVisibility(View.GONE);
            passportAddFaceLayout.setVisibility(View.GONE);
            driverAddFaceLayout.setVisibility(View.GONE);
        } else {
            addFaceIdLayout.setVisibility(View.VISIBLE);
            passportAddFaceLayout.setVisibility(View.VISIBLE);
            driverAddFaceLayout.setVisibility(View.VISIBLE);
        }

        // The valid-date row is shown only for IDENTITY_CARD with identity type CCGC. Military
        // cards use the identity panel but always hide it.
        if(SdkSettings.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue() && SdkSettings.identityType == SDKEnum.TypeIdentity.CCGC.getValue()){
            validDateLayout.setVisibility(View.VISIBLE);
        } else {
            validDateLayout.setVisibility(View.GONE);
        }

        livenessIdLayout.setVisibility(View.GONE);
        passportLivenessLayout.setVisibility(View.GONE);
        driverLivenessLayout.setVisibility(View.GONE);

        // decodeFile returns null when a preview file is missing or cannot be decoded.
        Bitmap frontBitmap = BitmapFactory.decodeFile(Encryptor.getPreviewPath(getContext(), "front_preview"));
        Bitmap rearBitmap = BitmapFactory.decodeFile(Encryptor.getPreviewPath(getContext(), "rear_preview"));
        Bitmap portraitBitmap = null;
        // The portrait source depends on the SDK version: STANDARD reads portrait_preview and
        // ADVANCED reads far_portrait_preview. Any other version leaves portraitBitmap null.
        if(SdkSettings.sdkVersion == SDKEnum.VersionSDKEnum.STANDARD.getValue()){
            portraitBitmap = BitmapFactory.decodeFile(Encryptor.getPreviewPath(getContext(), "portrait_preview"));
        }else if(SdkSettings.sdkVersion == SDKEnum.VersionSDKEnum.ADVANCED.getValue()){
            portraitBitmap = BitmapFactory.decodeFile(Encryptor.getPreviewPath(getContext(), "far_portrait_preview"));
        }

        // The locals shadow the fields, so they are copied here for the click listener, which
        // reads the fields later.
        this.frontBitmap = frontBitmap;
        this.rearBitmap = rearBitmap;
        this.portraitBitmap = portraitBitmap;

        frontReviewImage.setImageBitmap(frontBitmap);
        rearReviewImage.setImageBitmap(rearBitmap);
        rearImage.setImageBitmap(rearBitmap);

        // Only card documents have a rear side. Passport and driver license hide both rear views.
        // Other types keep the layout's default visibility.
        if(SdkSettings.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue() || SdkSettings.documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()){
            rearReviewImage.setVisibility(View.VISIBLE);
            rearImage.setVisibility(View.VISIBLE);
        }else if(SdkSettings.documentType == SDKEnum.DocumentTypeEnum.PASSPORT.getValue() || SdkSettings.documentType == SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue()){
            rearReviewImage.setVisibility(View.GONE);
            rearImage.setVisibility(View.GONE);
        }

        portraitReviewImage.setImageBitmap(portraitBitmap);
        frontImage.setImageBitmap(frontBitmap);
        portraitImage.setImageBitmap(portraitBitmap);

        // The full-size portrait view is loaded only here. Later portrait taps only toggle its
        // visibility.
        previewPortraitImage.setImageBitmap(portraitBitmap);
    }

    /**
     * Switches between the result layout and the review layout and picks the image shown full
     * size. Every tap, matched or not, is then forwarded to the inherited onClickDone.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            // The listener is notified before the host activity finishes, so the callback runs
            // while the activity still exists.
            if (id == R.id.btnExit) {
                exitListener.onExitClicked();
                if (getActivity() != null) {
                    getActivity().finish();
                }
            } else if (id == R.id.imgFrontReview) {
                previewPortraitImage.setVisibility(View.GONE);
                previewImage.setImageBitmap(frontBitmap);
                previewImage.setVisibility(View.VISIBLE);
                resultLayout.setVisibility(View.GONE);
                reviewLayout.setVisibility(View.VISIBLE);
            } else if (id == R.id.imgRearReview) {
                previewPortraitImage.setVisibility(View.GONE);
                previewImage.setImageBitmap(rearBitmap);
                previewImage.setVisibility(View.VISIBLE);
                resultLayout.setVisibility(View.GONE);
                reviewLayout.setVisibility(View.VISIBLE);
            } else if (id == R.id.imgPortraitReview) {
                previewImage.setVisibility(View.GONE);
                previewPortraitImage.setVisibility(View.VISIBLE);
                resultLayout.setVisibility(View.GONE);
                reviewLayout.setVisibility(View.VISIBLE);
            } else if (id == R.id.btnBack) {
                resultLayout.setVisibility(View.VISIBLE);
                reviewLayout.setVisibility(View.GONE);
            } else if (id == R.id.imgFront) {
                previewImage.setImageBitmap(frontBitmap);
                previewImage.setVisibility(View.VISIBLE);
                previewPortraitImage.setVisibility(View.GONE);
            } else if (id == R.id.imgRear) {
                previewImage.setImageBitmap(rearBitmap);
                previewImage.setVisibility(View.VISIBLE);
                previewPortraitImage.setVisibility(View.GONE);
            } else if (id == R.id.imgPortrait) {
                previewImage.setImageBitmap(portraitBitmap);
                previewImage.setVisibility(View.GONE);
                previewPortraitImage.setVisibility(View.VISIBLE);
            }
            // Every click is also passed to onClickDone, whether or not a branch above matched it.
            onClickDone(view);
        }
    };

    /**
     * Fills one TextView with the value at object.<name> in resultJson. It falls back to
     * unknownMessage when the value is empty or any lookup throws. For the "id" key it also needs
     * an id_probs list with at least one probability per character. From that list it builds
     * idProbsHtml and sets idProbIcon. If the list is missing, shorter than the id, or
     * non-numeric, the exception sends the row to unknownMessage.
     */
    public final void fillTextField(int viewId, String name) {
        String element = "";
        try {
            JSONObject jsonObject = new JSONObject(resultJson);

            // getString throws when the key is absent, and returns non-string values in their text
            // form.
            element = jsonObject.getJSONObject("object").getString(name);

            if (name.equals("id")) {
                // id_probs is read as text, so a JSON array arrives as, for example,
                // "[0.9,0.4,0.95]". The first and last characters, the brackets, are cut off and
                // the rest is split on commas.
                String probs = jsonObject.getJSONObject("object").getString("id_probs");
                probs = probs.substring(1, probs.length() - 1);
                String[] probsArr = probs.split(",");

                // Splitting on the empty pattern gives one string per character. Some Java
                // versions add a leading empty string. The check below drops it, and it would also
                // drop a first character that is only whitespace.
                String[] elementArr = element.split("");
                if (elementArr[0].trim().equals("")) {
                    elementArr = Arrays.copyOfRange(elementArr, 1, elementArr.length);
                }

                List<String> probsList = new ArrayList<>();
                if (probsArr.length > 0) {
                    idProbsHtml = "";
                    // Characters recognised below the threshold are highlighted in the HTML text
                    for (int i = 0; i < elementArr.length; i++) {
                        // Character i is paired with probability i. Example with matchThreshold
                        // 0.8, id "012" and probs [0.9,0.4,0.95]: only 0.4 is below 0.8, so only
                        // the character 1 is wrapped in the red font tag in idProbsHtml.
                        probsList.add(probsArr[i]);
                        if (Double.parseDouble(probsList.get(i)) < SdkSettings.matchThreshold) {
                            elementArr[i] = "<font color=\"#ff3d00\">" + elementArr[i] + "</font>";
                        }
                        idProbsHtml += elementArr[i];
                    }

                    try {
                        // The icon starts as correct and switches at the first probability below
                        // the threshold. In the example above it ends as ic_not_correct. Only the
                        // probabilities paired with characters are checked.
                        idProbIcon.setImageResource(R.mipmap.ic_correct);
                        for (int i = 0; i < probsList.size(); i++) {
                            if (Double.parseDouble(probsList.get(i)) < SdkSettings.matchThreshold) {
                                idProbIcon.setImageResource(R.mipmap.ic_not_correct);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // An empty value is replaced by unknownMessage. For the id row this also skips the
            // HTML rendering below.
            if (element.equals("")) {
                element = unknownMessage;
            }
        } catch (Exception e) {
            Log.e("IDG_ResultFragment", "Cannot extract " + name + " -> " + e);
            element = unknownMessage;
        }

        // The target view is looked up in rootView on every call. An id missing from this layout
        // makes findViewById return null, and the exception is only printed.
        try {
            ((TextView) rootView.findViewById(viewId)).setText(element);
            // The plain text set just before is replaced for the id row, so the coloured markup is
            // what shows; an id that could not be read keeps unknownMessage.
            if (viewId == R.id.tv_id && !element.equals(unknownMessage)) {
                // The Html.fromHtml overload with a mode flag exists from Android N. Older devices
                // use the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    ((TextView) rootView.findViewById(viewId)).setText(Html.fromHtml(idProbsHtml, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    ((TextView) rootView.findViewById(viewId)).setText(Html.fromHtml(idProbsHtml));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Colours each driver icon from the matching *_prob value in object. An icon is ic_correct
     * when the key exists and its value is at least matchThreshold, and ic_not_correct otherwise,
     * so a missing key counts as not correct. A non-numeric value throws JSONException, which ends
     * the method and leaves the remaining icons unchanged.
     */
    public final void showDriverProbs() {
        try {

            JSONObject jsonObject = new JSONObject(resultJson);

            JSONObject objectResp = jsonObject.getJSONObject("object");
            if (objectResp != null) {
                if (objectResp.has("id_prob") && objectResp.getDouble("id_prob") >= SdkSettings.matchThreshold) {
                    driverIdIcon.setImageResource(R.mipmap.ic_correct);
                } else {
                    driverIdIcon.setImageResource(R.mipmap.ic_not_correct);
                }

                if (objectResp.has("name_prob") && objectResp.getDouble("name_prob") >= SdkSettings.matchThreshold) {
                    driverNameIcon.setImageResource(R.mipmap.ic_correct);
                } else {
                    driverNameIcon.setImageResource(R.mipmap.ic_not_correct);
                }

                if (objectResp.has("gender_prob") && objectResp.getDouble("gender_prob") >= SdkSettings.matchThreshold) {
                    driverGenderIcon.setImageResource(R.mipmap.ic_correct);
                } else {
                    driverGenderIcon.setImageResource(R.mipmap.ic_not_correct);
                }

                if (objectResp.has("birth_day_prob") && objectResp.getDouble("birth_day_prob") >= SdkSettings.matchThreshold) {
                    driverBirthDayIcon.setImageResource(R.mipmap.ic_correct);
                } else {
                    driverBirthDayIcon.setImageResource(R.mipmap.ic_not_correct);
                }

                // The issue date uses the shared helper, which also understands a per-character
                // probability array.
                setIssueDateIcon(jsonObject, driverIssueDateIcon);

                if (objectResp.has("valid_date_prob") && objectResp.getDouble("valid_date_prob") >= SdkSettings.matchThreshold) {
                    driverValidDateIcon.setImageResource(R.mipmap.ic_correct);
                } else {
                    driverValidDateIcon.setImageResource(R.mipmap.ic_not_correct);
                }

                if (objectResp.has("issue_place_prob") && objectResp.getDouble("issue_place_prob") >= SdkSettings.matchThreshold) {
                    driverOriginIcon.setImageResource(R.mipmap.ic_correct);
                } else {
                    driverOriginIcon.setImageResource(R.mipmap.ic_not_correct);
                }

                // The birth-place icon follows recent_location_prob, matching the recent_location
                // value that showResult puts in that row.
                if (objectResp.has("recent_location_prob") && objectResp.getDouble("recent_location_prob") >= SdkSettings.matchThreshold) {
                    driverBirthPlaceIcon.setImageResource(R.mipmap.ic_correct);
                } else {
                    driverBirthPlaceIcon.setImageResource(R.mipmap.ic_not_correct);
                }

                // The rank icon stays hidden when no comparable rank probability is present
                if (objectResp.has("rank_prob") && objectResp.getDouble("rank_prob") >= SdkSettings.matchThreshold) {
                    // Example with threshold 0.8: rank_prob 0.85 shows ic_correct, 0.5 shows
                    // ic_not_correct. A response without rank_prob makes the icon INVISIBLE,
                    // keeping its space.
                    driverRankIcon.setVisibility(View.VISIBLE);
                    driverRankIcon.setImageResource(R.mipmap.ic_correct);
                } else if (objectResp.has("rank_prob") && objectResp.getDouble("rank_prob") < SdkSettings.matchThreshold) {
                    driverRankIcon.setVisibility(View.VISIBLE);
                    driverRankIcon.setImageResource(R.mipmap.ic_not_correct);
                } else {
                    driverRankIcon.setVisibility(View.INVISIBLE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same threshold rule as the driver panel, applied to the passport icons. Here the birth place
     * has its own birth_place_prob, and there is no recent-location or rank icon.
     */
    public final void showPassportProbs() {
        try {
            JSONObject jsonObject = new JSONObject(resultJson);

            JSONObject objectResp = jsonObject.getJSONObject("object");
            if (objectResp != null) {
                if (objectResp.has("id_prob") && objectResp.getDouble("id_prob") >= SdkSettings.matchThreshold) {
                    passportIdIcon.setImageResource(R.mipmap.ic_correct);
                } else {
                    passportIdIcon.setImageResource(R.mipmap.ic_not_correct);
                }

                if (objectResp.has("name_prob") && objectResp.getDouble("name_prob") >= SdkSettings.matchThreshold) {
                    passportNameIcon.setImageResource(R.mipmap.ic_correct);
                } else {
                    passportNameIcon.setImageResource(R.mipmap.ic_not_correct);
                }

                if (objectResp.has("gender_prob") && objectResp.getDouble("gender_prob") >= SdkSettings.matchThreshold) {
                    passportGenderIcon.setImageResource(R.mipmap.ic_correct);
                } else {
                    passportGenderIcon.setImageResource(R.mipmap.ic_not_correct);
                }

                if (objectResp.has("birth_day_prob") && objectResp.getDouble("birth_day_prob") >= SdkSettings.matchThreshold) {
                    passportBirthDayIcon.setImageResource(R.mipmap.ic_correct);
                } else {
                    passportBirthDayIcon.setImageResource(R.mipmap.ic_not_correct);
                }

                if (objectResp.has("birth_place_prob") && objectResp.getDouble("birth_place_prob") >= SdkSettings.matchThreshold) {
                    passportBirthPlaceIcon.setImageResource(R.mipmap.ic_correct);
                } else {
                    passportBirthPlaceIcon.setImageResource(R.mipmap.ic_not_correct);
                }

                setIssueDateIcon(jsonObject, passportIssueDateIcon);

                if (objectResp.has("valid_date_prob") && objectResp.getDouble("valid_date_prob") >= SdkSettings.matchThreshold) {
                    passportValidDateIcon.setImageResource(R.mipmap.ic_correct);
                } else {
                    passportValidDateIcon.setImageResource(R.mipmap.ic_not_correct);
                }
                // The origin icon follows issue_place_prob, which belongs to the issue-place row.
                if (objectResp.has("issue_place_prob") && objectResp.getDouble("issue_place_prob") >= SdkSettings.matchThreshold) {
                    passportOriginIcon.setImageResource(R.mipmap.ic_correct);
                } else {
                    passportOriginIcon.setImageResource(R.mipmap.ic_not_correct);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same threshold rule for the identity panel. There is no id icon here, because fillTextField
     * sets it from id_probs, and there is no gender icon.
     */
    public final void showIdentityProbs() {
        try {

            JSONObject jsonObject = new JSONObject(resultJson);

            JSONObject objectResp = jsonObject.getJSONObject("object");
            if (objectResp != null) {
                if (objectResp.has("name_prob") && objectResp.getDouble("name_prob") >= SdkSettings.matchThreshold) {
                    nameProbIcon.setImageResource(R.mipmap.ic_correct);
                } else {
                    nameProbIcon.setImageResource(R.mipmap.ic_not_correct);
                }

                // The origin icon follows issue_place_prob. It reads the same object as
                // objectResp, through a second lookup.
                if (objectResp.has("issue_place_prob") && jsonObject.getJSONObject("object").getDouble("issue_place_prob") >= SdkSettings.matchThreshold) {
                    originLocationIcon.setImageResource(R.mipmap.ic_correct);
                } else {
                    originLocationIcon.setImageResource(R.mipmap.ic_not_correct);
                }

                setIssueDateIcon(jsonObject, issueDateProbIcon);

                if (objectResp.has("valid_date_prob") && objectResp.getDouble("valid_date_prob") >= SdkSettings.matchThreshold) {
                    validDateIdIcon.setImageResource(R.mipmap.ic_correct);
                } else {
                    validDateIdIcon.setImageResource(R.mipmap.ic_not_correct);
                }

                if (objectResp.has("recent_location_prob") && objectResp.getDouble("recent_location_prob") >= SdkSettings.matchThreshold) {
                    recentLocationIcon.setImageResource(R.mipmap.ic_correct);
                } else {
                    recentLocationIcon.setImageResource(R.mipmap.ic_not_correct);
                }

                if (objectResp.has("birth_day_prob") && objectResp.getDouble("birth_day_prob") >= SdkSettings.matchThreshold) {
                    birthDayProbIcon.setImageResource(R.mipmap.ic_correct);
                } else {
                    birthDayProbIcon.setImageResource(R.mipmap.ic_not_correct);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets a date icon from the response. It prefers the issue_date_probs array, where the icon is
     * correct only if every entry is at least matchThreshold, and an empty array counts as
     * correct. Otherwise it uses the single issue_date_prob value. When neither key is present,
     * the icon keeps its current image.
     */
    public final void setIssueDateIcon(JSONObject jsonObject, ImageView icon) {
        boolean checkProbIssue = false;
        try {
            // Example with threshold 0.8: [0.95,0.7,0.9] stops at 0.7 and shows ic_not_correct,
            // while [0.95,0.9] shows ic_correct.
            if (jsonObject.getJSONObject("object").has("issue_date_probs")) {
                JSONArray issueDateArr = jsonObject.getJSONObject("object").getJSONArray("issue_date_probs");
                checkProbIssue = true;
                for (int i = 0, count = issueDateArr.length(); i < count; i++) {
                    Object obj = issueDateArr.get(i);
                    // Converting through String.valueOf and parseDouble accepts entries stored as
                    // numbers or as numeric strings. A non-numeric entry throws, and the catch
                    // below leaves the icon unchanged.
                    if (Double.parseDouble(String.valueOf(obj)) < SdkSettings.matchThreshold) {
                        checkProbIssue = false;
                        break;
                    }
                }
                icon.setImageResource(checkProbIssue ? R.mipmap.ic_correct : R.mipmap.ic_not_correct);
                Log.d("IDG_ResultFragment", "check issue date: " + checkProbIssue);
            } else if (jsonObject.getJSONObject("object").has("issue_date_prob")) {
                // With no array, one overall probability decides. For example, 0.8 with threshold
                // 0.8 counts as correct, because the comparison includes equality.
                checkProbIssue = jsonObject.getJSONObject("object").getDouble("issue_date_prob") >= SdkSettings.matchThreshold;
                icon.setImageResource(checkProbIssue ? R.mipmap.ic_correct : R.mipmap.ic_not_correct);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback for the exit button. The click listener invokes it on the UI thread just before
     * finishing the host activity.
     */
    public interface ExitListener {
        void onExitClicked();
    }
}
