/*
 * Runnable that writes the server version given at construction into ResultFragment's server label
 * and a fixed SDK version string into its SDK label, each through its own format string.
 */
package app.ekyc.ui;

import com.telviren.idg.sdk.R;

public class VersionInfoUpdater implements Runnable{
    public final ResultFragment fragment;
    public final String serverVersion;

    public VersionInfoUpdater(ResultFragment fragment, String serverVersion) {
        this.fragment = fragment;
        this.serverVersion = serverVersion;
    }


    @Override
    public void run() {
        fragment.serverVersionText.setText(String.format(fragment.getString(R.string.ekyc_version_server), serverVersion));
        // A literal value; nothing else is read to get it.
        String sdkVersion = "3.1.6";
        fragment.sdkVersionText.setText(String.format(fragment.getString(R.string.ekyc_version_sdk), sdkVersion));
    }
}
