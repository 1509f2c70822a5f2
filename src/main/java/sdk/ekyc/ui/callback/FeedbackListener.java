package sdk.ekyc.ui.callback;

/**
 * Callback of the oval face screen's support link.
 */
public interface FeedbackListener {
    void onSupportRequested(String message);
}
