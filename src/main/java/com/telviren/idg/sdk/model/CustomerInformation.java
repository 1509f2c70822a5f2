package com.telviren.idg.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The customer a face is added for: the OCR fields sent with the face, and the outcome of the
 * four checks (OCR, face compare, liveness, mask) that decide whether it is added.
 */
public class CustomerInformation {
    private String id = "";
    private String name = "";
    private String birth_day = "";
    private String gender = "";
    private boolean ocrSuccess;
    private boolean compareSuccess;
    private boolean livenessSuccess;
    private boolean maskSuccess;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBirth_day(String birth_day) {
        this.birth_day = birth_day;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public boolean isOcrSuccess() {
        return ocrSuccess;
    }

    public void setOcrSuccess(boolean ocrSuccess) {
        this.ocrSuccess = ocrSuccess;
    }

    public boolean isCompareSuccess() {
        return compareSuccess;
    }

    public void setCompareSuccess(boolean compareSuccess) {
        this.compareSuccess = compareSuccess;
    }

    public boolean isLivenessSuccess() {
        return livenessSuccess;
    }

    public void setLivenessSuccess(boolean livenessSuccess) {
        this.livenessSuccess = livenessSuccess;
    }

    /**
     * The mask check passed: the face is not masked.
     */
    public boolean isMaskSuccess() {
        return maskSuccess;
    }

    public void setMaskSuccess(boolean maskSuccess) {
        this.maskSuccess = maskSuccess;
    }

    /**
     * The customer fields as sent in "customer_information".
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("birth_day", birth_day);
        json.put("gender", gender);
        return json;
    }
}
