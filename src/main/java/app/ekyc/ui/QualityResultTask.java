/*
 * Parses a JSON response and turns its warning codes into three coloured quality labels on an
 * IdInfoFragment, adding to SdkSettings.validCount for each label that turns green. run keeps four
 * Quality values that start at NONE and change only when the message is "IDG-00000000" and an
 * "object" is present. A missing or empty "warning" array then makes all four GOOD; otherwise each
 * is BAD when its code is listed. The finally block writes the labels from those values, and since
 * it sets TextViews it has to run on the Android main thread.
 */
package app.ekyc.ui;

import com.telviren.idg.sdk.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ekyc.ui.IdInfoFragment.Quality;
import app.ekyc.ui2.EkycUtils;
import app.ekyc.ui2.SdkSettings;

public class QualityResultTask implements Runnable {
    public final String responseJson;
    /**
     * Supplies the three TextViews and the resources for strings and colours.
     */
    public final IdInfoFragment owner;

    public QualityResultTask(IdInfoFragment owner, String responseJson) {
        this.owner = owner;
        this.responseJson = responseJson;
    }

    @Override
    public void run() {
        // Starting at NONE means a parse failure or a non-success message leaves every label
        // unchanged and adds nothing to the count.
        Quality idNumberQuality = Quality.NONE, cornerQuality = Quality.NONE, issueDateQuality = Quality.NONE, blurQuality = Quality.NONE;
        try {
            JSONObject jsonObject = new JSONObject(this.responseJson);
            // getString throws if "message" is absent; the catch then swallows it and the finally
            // block still runs with all values NONE.
            String message = jsonObject.getString("message");
            if (message.equals("IDG-00000000") && jsonObject.has("object") && jsonObject.getJSONObject("object") != null) {
                jsonObject = jsonObject.getJSONObject("object");
                JSONArray jsonArray;
                if (jsonObject.has("warning") && jsonObject.getJSONArray("warning") != null && jsonObject.getJSONArray("warning").length() > 0) {
                    jsonArray = jsonObject.getJSONArray("warning");
                    ArrayList<String> list = new ArrayList<>();

                    for (int i = 0, size = jsonArray.length(); i < size; i++) {
                        // String.valueOf turns non-string entries into text; empty entries are
                        // dropped before the code checks below.
                        String st = String.valueOf(jsonArray.get(i));
                        if (!EkycUtils.isEmpty(st)) {

                            list.add(st);
                        }
                    }

                    // Matching is on the exact code text; a warning list holding only unknown
                    // codes still makes all four qualities GOOD.
                    if (!list.contains("id_mo_nhoe")) {
                        idNumberQuality = Quality.GOOD;
                    } else {
                        idNumberQuality = Quality.BAD;
                    }

                    if (list.contains("ngay_cap_mo_nhoe")) {
                        issueDateQuality = Quality.BAD;
                    } else {
                        issueDateQuality = Quality.GOOD;
                    }

                    if (list.contains("anh_dau_vao_mat_goc")) {
                        cornerQuality = Quality.BAD;
                    } else {
                        cornerQuality = Quality.GOOD;
                    }

                    if (list.contains("anh_dau_vao_mo_nhoe")) {
                        blurQuality = Quality.BAD;
                    } else {
                        blurQuality = Quality.GOOD;
                    }
                } else {
                    idNumberQuality = Quality.GOOD;
                    issueDateQuality = Quality.GOOD;
                    cornerQuality = Quality.GOOD;
                    blurQuality = Quality.GOOD;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Results are shown whatever happened while parsing; NONE leaves a label untouched
            if (idNumberQuality == Quality.GOOD) {
                // Each green label adds 1 to SdkSettings.validCount, which
                // MainResultFragment.updateValidationTab later shows and resets. For example,
                // warnings ["ngay_cap_mo_nhoe"] give first GOOD, third BAD and second GOOD, so the
                // count rises by 2.
                SdkSettings.validCount += 1;
                owner.firstQualityText.setText(owner.getString(R.string.rs_quality_good));
                owner.firstQualityText.setTextColor(owner.getResources().getColor(R.color.md_green_600));
            } else {
                if (idNumberQuality == Quality.BAD) {

                    owner.firstQualityText.setText(owner.getString(R.string.rs_quality_mo_nhoe));
                    owner.firstQualityText.setTextColor(owner.getResources().getColor(R.color.md_red_600));
                }
            }

            if (issueDateQuality == Quality.GOOD) {
                SdkSettings.validCount += 1;
                owner.thirdQualityText.setText(R.string.rs_quality_good);
                owner.thirdQualityText.setTextColor(owner.getResources().getColor(R.color.md_green_600));
            } else {
                if (issueDateQuality == Quality.BAD) {
                    owner.thirdQualityText.setText(R.string.rs_quality_mo_nhoe);
                    owner.thirdQualityText.setTextColor(owner.getResources().getColor(R.color.md_red_600));
                }
            }

            // The second label combines corner and blur: it turns green with ekyc_rs_no only when
            // both are GOOD, and red with ekyc_rs_yes when either is BAD. For example, warnings
            // ["anh_dau_vao_mo_nhoe"] make it red and add nothing for this label.
            if (cornerQuality == Quality.GOOD && blurQuality == Quality.GOOD) {
                SdkSettings.validCount += 1;


                owner.secondQualityText.setText(R.string.ekyc_rs_no);
                owner.secondQualityText.setTextColor(owner.getResources().getColor(R.color.md_green_600));
            } else {
                if (cornerQuality == Quality.BAD || blurQuality == Quality.BAD) {

                    owner.secondQualityText.setText(R.string.ekyc_rs_yes);
                    owner.secondQualityText.setTextColor(owner.getResources().getColor(R.color.md_red_600));
                }
            }
        }
    }

}
