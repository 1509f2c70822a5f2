package com.telviren.idg.sdk.activity;

import android.os.Handler;

import ekyc.core.common.internal.base.BaseIdentityActivity;
import app.ekyc.ui2.SdkSettings;

public class VnptIdentityActivity$ShowResultTask implements Runnable {
    public final VnptIdentityActivity activity;

    public VnptIdentityActivity$ShowResultTask(VnptIdentityActivity vnptIdentityActivity) {
        this.activity = vnptIdentityActivity;
    }

    @Override
    public void run() {
        // With uploads enabled, the secondary fragment is shown and refreshed after 1000 ms.
        // Otherwise the primary fragment is shown and refreshed after 500 ms.
        if (SdkSettings.isUploadEnabled) {
            VnptIdentityActivity.showResultFragment(this.activity, ((BaseIdentityActivity) this.activity).secondaryResultFragment);
            new Handler().postDelayed(new VnptIdentityActivity$ShowResultTask$SecondaryRefreshTask(this), 1000);
            return;
        }
        VnptIdentityActivity.showResultFragment(this.activity, ((BaseIdentityActivity) this.activity).resultFragment);
        new Handler().postDelayed(new VnptIdentityActivity$ShowResultTask$PrimaryRefreshTask(this), 500);
    }
}
