package com.telviren.idg.sdk.activity;

import android.os.Handler;

import ekyc.core.common.internal.base.BaseIdentityActivity;
import app.ekyc.ui2.SdkSettings;

public class VnptIdentityActivity$CompleteTask implements Runnable {
    public final VnptIdentityActivity activity;

    public VnptIdentityActivity$CompleteTask(VnptIdentityActivity vnptIdentityActivity) {
        this.activity = vnptIdentityActivity;
    }

    @Override
    public void run() {
        boolean isStepEnabled;
        VnptIdentityActivity vnptIdentityActivity = this.activity;
        // The result is true only when all four checks succeed. Any single failed check records
        // false.
        if (vnptIdentityActivity.customerInfo.isOcrSuccess() && this.activity.customerInfo.isCompareSuccess() && this.activity.customerInfo.isLivenessSuccess() && this.activity.customerInfo.isMarkedSucess()) {
            isStepEnabled = true;
        } else {
            isStepEnabled = false;
        }
        VnptIdentityActivity.setVerificationResult(vnptIdentityActivity, isStepEnabled);
        // With both flags set, add-face runs off the UI thread and its tasks hide loading and
        // deliver the result. The return keeps the steps below from also running.
        if (SdkSettings.isShowGuide && this.activity.retryEnabled) {
            new Thread(new VnptIdentityActivity$CompleteTask$AddFaceTask(this)).start();
            return;
        }
        ((BaseIdentityActivity) this.activity).hideLoading();
        if (!SdkSettings.isDebugEnabled) {
            VnptIdentityActivity.sendResult(this.activity);
        } else {
            ((BaseIdentityActivity) this.activity).resultFragment.showAddFaceFail();
            // The no-argument Handler binds to the calling thread's looper. showAddFaceFail runs
            // now and again 1000 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((BaseIdentityActivity) VnptIdentityActivity$CompleteTask.this.activity).resultFragment.showAddFaceFail();
                }
            }, 1000);
        }
    }
}
