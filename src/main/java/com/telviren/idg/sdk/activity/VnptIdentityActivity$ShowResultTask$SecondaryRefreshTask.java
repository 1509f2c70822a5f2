package com.telviren.idg.sdk.activity;

import app.ekyc.ui2.SdkSettings;

import com.telviren.idg.sdk.utils.SDKEnum;

/**
 * Posted 1000 ms after the secondary result fragment is shown.
 */
public class VnptIdentityActivity$ShowResultTask$SecondaryRefreshTask implements Runnable {
    public final VnptIdentityActivity$ShowResultTask task;

    public VnptIdentityActivity$ShowResultTask$SecondaryRefreshTask(VnptIdentityActivity$ShowResultTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        VnptIdentityActivity.refreshIdentityUi(this.task.activity);
        VnptIdentityActivity.refreshResultUi(this.task.activity);
        // The QR code is shown only when qrCodeMode equals ActiveQRCode.YES's value and
        // identityType equals TypeIdentity.CCGC's value.
        if (SdkSettings.qrCodeMode == SDKEnum.ActiveQRCode.YES.getValue() && SdkSettings.identityType == SDKEnum.TypeIdentity.CCGC.getValue()) {
            VnptIdentityActivity.showQrCode(this.task.activity);
        }
    }
}
