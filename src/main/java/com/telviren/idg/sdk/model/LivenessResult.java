package com.telviren.idg.sdk.model;

/**
 * "liveness" is "success" for a live subject; "liveness_msg" is the server's text for it.
 */
public class LivenessResult {
    private String liveness;
    private String liveness_msg;

    public String getLiveness() {
        return liveness;
    }

    public String getLiveness_msg() {
        return liveness_msg;
    }
}
