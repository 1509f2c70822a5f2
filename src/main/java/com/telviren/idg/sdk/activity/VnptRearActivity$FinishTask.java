package com.telviren.idg.sdk.activity;

/**
 * Posted last on the handler, so it runs after both network steps.
 */
public class VnptRearActivity$FinishTask implements Runnable {
    public final VnptRearActivity activity;

    public VnptRearActivity$FinishTask(VnptRearActivity vnptRearActivity) {
        this.activity = vnptRearActivity;
    }

    @Override
    public void run() {
        this.activity.runOnUiThread(new VnptRearActivity$FinishTask$SendResultTask(this));
    }
}
