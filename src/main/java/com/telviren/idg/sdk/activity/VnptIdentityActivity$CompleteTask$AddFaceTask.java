package com.telviren.idg.sdk.activity;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import idg.api.IdgApiClient;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.json.JSONException;

/**
 * Runs on a worker thread that CompleteTask starts. The finally block always posts ResultTask to
 * the UI thread, so loading is hidden even when addFace fails.
 */
public class VnptIdentityActivity$CompleteTask$AddFaceTask implements Runnable {
    public final VnptIdentityActivity$CompleteTask task;

    public VnptIdentityActivity$CompleteTask$AddFaceTask(VnptIdentityActivity$CompleteTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            // When skipFaceAdd is set, addFaceResult keeps whatever value it already had.
            if (!this.task.activity.skipFaceAdd) {
                this.task.activity.addFaceResult = IdgApiClient.addFace(this.task.activity.customerInfo);
            }
        } catch (InterruptedIOException e) {
            Log.d("IDG_VNPTIdentity", "timeout addFace");
            VnptIdentityActivity.setTimedOut(this.task.activity, true);
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        } catch (JSONException e3) {
            e3.printStackTrace();
        } finally {
            ((AppCompatActivity) this.task.activity).runOnUiThread(new VnptIdentityActivity$CompleteTask$AddFaceTask$ResultTask(this));
        }
    }
}
