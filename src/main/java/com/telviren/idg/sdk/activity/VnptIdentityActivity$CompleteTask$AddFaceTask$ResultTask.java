package com.telviren.idg.sdk.activity;

import androidx.appcompat.app.AppCompatActivity;

import ekyc.core.common.internal.base.BaseIdentityActivity;
import app.ekyc.ui.ResultFragment;
import app.ekyc.ui.SuccessResponseHandler;
import app.ekyc.ui2.SdkSettings;

public class VnptIdentityActivity$CompleteTask$AddFaceTask$ResultTask implements Runnable {
    public final VnptIdentityActivity$CompleteTask$AddFaceTask parent;

    public VnptIdentityActivity$CompleteTask$AddFaceTask$ResultTask(VnptIdentityActivity$CompleteTask$AddFaceTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        ((BaseIdentityActivity) this.parent.task.activity).hideLoading();
        // With debug off, the result goes straight back to the caller. Otherwise the add-face
        // response is shown on the result fragment.
        if (!SdkSettings.isDebugEnabled) {
            VnptIdentityActivity.sendResult(this.parent.task.activity);
            return;
        }
        VnptIdentityActivity activity = this.parent.task.activity;
        ResultFragment resultFragment = ((BaseIdentityActivity) activity).resultFragment;
        String addFaceResult = activity.addFaceResult;
        // The fragment may no longer have a host. In that case nothing is shown.
        if (resultFragment.getHostActivity() != null) {
            ((AppCompatActivity) resultFragment.getHostActivity()).runOnUiThread(new SuccessResponseHandler(resultFragment, addFaceResult));
        }
    }
}
