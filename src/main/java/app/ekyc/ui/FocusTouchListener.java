/*
 * Touch listener for the camera focus area. On a down event it checks, when the alternative camera
 * is in use, that the host activity has a camera2Fragment, and only logs a stack trace when it
 * does not.
 */
package app.ekyc.ui;

import android.view.MotionEvent;
import android.view.View;

import app.ekyc.ui2.EkycUtils;

public class FocusTouchListener implements View.OnTouchListener {
    public final BaseCaptureFragment fragment;

    public FocusTouchListener(BaseCaptureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:
                try {
                    if(fragment.getHostActivity() != null && EkycUtils.useAlternativeCamera()) {
                        // throws when the host has no camera2Fragment
                        Object camera = fragment.getHostActivity().camera2Fragment;
                        if (camera == null) {
                            // This is caught just below, so a missing camera only prints a stack
                            // trace and the touch is still consumed.
                            throw new NullPointerException();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning true for ACTION_DOWN keeps the rest of the gesture coming to this
                // view; every other action falls through to false.
                return true;
        }
        return false;
    }
}
