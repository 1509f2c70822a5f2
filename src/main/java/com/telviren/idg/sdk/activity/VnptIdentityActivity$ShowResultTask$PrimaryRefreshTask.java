package com.telviren.idg.sdk.activity;

import app.ekyc.ui2.SdkSettings;

import com.telviren.idg.sdk.utils.SDKEnum;

/**
 * Posted 500 ms after the primary result fragment is shown. It does the same refresh and QR check
 * as the secondary task.
 */
public class VnptIdentityActivity$ShowResultTask$PrimaryRefreshTask implements Runnable {
    public final VnptIdentityActivity$ShowResultTask task;

    public VnptIdentityActivity$ShowResultTask$PrimaryRefreshTask(VnptIdentityActivity$ShowResultTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        VnptIdentityActivity.refreshIdentityUi(this.task.activity);
        VnptIdentityActivity.refreshResultUi(this.task.activity);
        if (SdkSettings.qrCodeMode == SDKEnum.ActiveQRCode.YES.getValue() && SdkSettings.identityType == SDKEnum.TypeIdentity.CCGC.getValue()) {
            VnptIdentityActivity.showQrCode(this.task.activity);
        }
    }
}
