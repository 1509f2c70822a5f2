package com.telviren.idg.sdk.activity;

import ekyc.core.common.internal.base.BaseIdentityActivity;

/**
 * Runs on the UI thread. Loading is hidden before sendResult finishes the activity.
 */
public class VnptRearActivity$FinishTask$SendResultTask implements Runnable {
    public final VnptRearActivity$FinishTask task;

    public VnptRearActivity$FinishTask$SendResultTask(VnptRearActivity$FinishTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        ((BaseIdentityActivity) this.task.activity).hideLoading();
        VnptRearActivity.sendResult(this.task.activity);
    }
}
