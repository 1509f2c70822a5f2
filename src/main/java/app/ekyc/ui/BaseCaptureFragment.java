package app.ekyc.ui;

import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.telviren.idg.sdk.utils.SDKEnum;

import app.ekyc.ui2.SdkSettings;
import ekyc.core.common.internal.base.BaseIdentityActivity;

/**
 * Base of every screen shown in the host activity's uiContainer.
 */
public class BaseCaptureFragment extends Fragment {

    /**
     * A tap within this many milliseconds of the last accepted one is blocked.
     */
    public static final long CLICK_INTERVAL = 1000;

    /**
     * The screen now shown, a SDKEnum.UIFragmentEnum value; 0 until a screen binds its views.
     */
    public static int uiFragmentType = 0;

    /**
     * The system screen brightness (0 to 255) saved before a screen overrides its window's.
     */
    public int originalBrightness;

    /**
     * Starts one interval back, so the first tap is never blocked.
     */
    public long lastClickTime = -CLICK_INTERVAL;

    /**
     * True for a tap that comes too soon after the last accepted one. An accepted tap restarts
     * the interval.
     */
    public boolean isClickBlocked() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    /**
     * Runs after every accepted click: appends it to SdkSettings.logBuffer as
     * step_epochMillis_OnClick_viewEntryName, one line per click.
     */
    public void onClickDone(View view) {
        String log = SdkSettings.stepId + "_"
                + System.currentTimeMillis() + "_"
                + SDKEnum.ValueIdEnum.ON_CLICK.getValue() + "_"
                + view.getResources().getResourceEntryName(view.getId()) + "\n";
        SdkSettings.logBuffer.append(log);
    }

    /**
     * Shows the message over the screen for a while. Call on the UI thread.
     */
    public void showMessage(String message) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * The host activity, or null when the screen is detached or hosted elsewhere.
     */
    public BaseIdentityActivity getHostActivity() {
        if (getActivity() instanceof BaseIdentityActivity) {
            return (BaseIdentityActivity) getActivity();
        }
        return null;
    }
}
