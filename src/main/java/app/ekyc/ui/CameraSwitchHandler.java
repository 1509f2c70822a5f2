package app.ekyc.ui;

/**
 * Done by the camera fragments: turns from the camera SdkSettings.cameraType chose (front or
 * back) to the other one, and back again.
 */
public interface CameraSwitchHandler {
    void switchCamera();
}
