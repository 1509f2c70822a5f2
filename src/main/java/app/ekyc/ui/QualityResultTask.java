package app.ekyc.ui;

import com.telviren.idg.sdk.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ekyc.ui.IdInfoFragment.Quality;
import app.ekyc.ui2.EkycUtils;
import app.ekyc.ui2.SdkSettings;

/**
 * Parses a quality-check response and fills owner's three quality labels. It updates views, so it
 * must run on the main thread. owner must still be attached, because getString and getResources
 * need its context.
 */
public class QualityResultTask implements Runnable {
    public final String responseJson;
    public final IdInfoFragment owner;

    public QualityResultTask(IdInfoFragment owner, String responseJson) {
        this.owner = owner;
        this.responseJson = responseJson;
    }

    @Override
    public void run() {
        // NONE means no verdict. It is kept when parsing throws, or when the message is not
        // "IDG-00000000" with an object; then no label changes and the counter is untouched.
        Quality picTypeQ = Quality.NONE, picFakeQ = Quality.NONE, picHeadQ = Quality.NONE, picMnQ = Quality.NONE;
        try {
            JSONObject jsonObject = new JSONObject(this.responseJson);
            String message = jsonObject.getString("message");
            if (message.equals("IDG-00000000") && jsonObject.has("object") && jsonObject.getJSONObject("object") != null) {
                jsonObject = jsonObject.getJSONObject("object");
                JSONArray jsonArray;
                // A missing or empty warning array counts as GOOD for every flag, which adds 3 to
                // the counter.
                if (jsonObject.has("warning") && jsonObject.getJSONArray("warning") != null && jsonObject.getJSONArray("warning").length() > 0) {
                    jsonArray = jsonObject.getJSONArray("warning");
                    ArrayList<String> list = new ArrayList<>();

                    for (int i = 0, size = jsonArray.length(); i < size; i++) {
                        String st = String.valueOf(jsonArray.get(i));
                        // Empty entries are dropped before the lookups below.
                        if (!EkycUtils.isEmpty(st)) {

                            list.add(st);
                        }
                    }

                    if (!list.contains("id_mo_nhoe")) {
                        picTypeQ = Quality.GOOD;
                    } else {
                        picTypeQ = Quality.BAD;
                    }

                    if (list.contains("ngay_cap_mo_nhoe")) {
                        picHeadQ = Quality.BAD;
                    } else {
                        picHeadQ = Quality.GOOD;
                    }

                    if (list.contains("anh_dau_vao_mat_goc")) {
                        picFakeQ = Quality.BAD;
                    } else {
                        picFakeQ = Quality.GOOD;
                    }

                    if (list.contains("anh_dau_vao_mo_nhoe")) {
                        picMnQ = Quality.BAD;
                    } else {
                        picMnQ = Quality.GOOD;
                    }
                } else {
                    picTypeQ = Quality.GOOD;
                    picHeadQ = Quality.GOOD;
                    picFakeQ = Quality.GOOD;
                    picMnQ = Quality.GOOD;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Results are shown whatever happened while parsing; NONE leaves a label untouched
            if (picTypeQ == Quality.GOOD) {
                // Each green label adds 1 to SdkSettings.validCount, which
                // MainResultFragment.updateValidationTab later shows and resets. For example,
                // warnings ["ngay_cap_mo_nhoe"] give first GOOD, third BAD and second GOOD, so the
                // count rises by 2.
                SdkSettings.validCount += 1;
                owner.firstQualityText.setText(owner.getString(R.string.rs_quality_good));
                owner.firstQualityText.setTextColor(owner.getResources().getColor(R.color.md_green_600));
            } else {
                if (picTypeQ == Quality.BAD) {

                    owner.firstQualityText.setText(owner.getString(R.string.rs_quality_mo_nhoe));
                    owner.firstQualityText.setTextColor(owner.getResources().getColor(R.color.md_red_600));
                }
            }

            if (picHeadQ == Quality.GOOD) {
                SdkSettings.validCount += 1;
                owner.thirdQualityText.setText(R.string.rs_quality_good);
                owner.thirdQualityText.setTextColor(owner.getResources().getColor(R.color.md_green_600));
            } else {
                if (picHeadQ == Quality.BAD) {
                    owner.thirdQualityText.setText(R.string.rs_quality_mo_nhoe);
                    owner.thirdQualityText.setTextColor(owner.getResources().getColor(R.color.md_red_600));
                }
            }

            // The second label combines two flags. It is green only when both are GOOD and red
            // when either is BAD.
            if (picFakeQ == Quality.GOOD && picMnQ == Quality.GOOD) {
                SdkSettings.validCount += 1;


                owner.secondQualityText.setText(R.string.ekyc_rs_no);
                owner.secondQualityText.setTextColor(owner.getResources().getColor(R.color.md_green_600));
            } else {
                if (picFakeQ == Quality.BAD || picMnQ == Quality.BAD) {

                    owner.secondQualityText.setText(R.string.ekyc_rs_yes);
                    owner.secondQualityText.setTextColor(owner.getResources().getColor(R.color.md_red_600));
                }
            }
        }
    }

}
