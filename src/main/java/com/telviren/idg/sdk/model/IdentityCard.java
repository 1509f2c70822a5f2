package com.telviren.idg.sdk.model;

import java.util.List;

/**
 * The OCR reply's object; only its warnings are read through this model.
 */
public class IdentityCard {
    private List<String> warning_msg;

    public List<String> getWarning_msg() {
        return warning_msg;
    }
}
