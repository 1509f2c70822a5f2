/*
 * Callback pair: one gets a Utils.MESSAGE face hint, the other an integer mode.
 */
package sdk.ekyc.ui.callback;

import ai.icenter.face3d.native_lib.Utils;

public interface FaceScanListener {
    void onFaceMessage(Utils.MESSAGE message);

    void onModeChanged(int mode);
}
