/*
 * Opening needs both a resumed screen and an available texture: onResume and
 * onSurfaceTextureAvailable each call openCamera, and each one only does so once the other
 * condition already holds. openCamera picks the camera and preview size and asks for the device;
 * stateCallback stores it and calls startPreview, which builds a one-surface session over the
 * texture and starts a repeating preview request. cameraDevice, captureSession and previewSize are
 * shared by these steps. closeCamera releases the session before the device, on pause and on each
 * switch.
 */
package app.ekyc.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.view.AutoFitTextureViewV2;

import java.util.Collections;

import ekyc.core.common.internal.base.BaseIdentityActivity;

/**
 * Camera screen on the camera2 API: a repeating preview request on the texture, opened while the
 * screen is resumed and the texture is available. takePicture takes the preview's bitmap.
 */
public class Camera2Fragment extends Fragment implements CameraSwitchHandler, TextureView.SurfaceTextureListener {

    public AutoFitTextureViewV2 textureView;
    /**
     * Set in onOpened and cleared on close, disconnect or error; a null here tells the session
     * callback that the camera has gone away.
     */
    public CameraDevice cameraDevice;
    /**
     * Set only once a session is configured.
     */
    public CameraCaptureSession captureSession;
    /**
     * Chosen in openCamera and used by startPreview to size the texture buffer.
     */
    public Size previewSize;
    /**
     * Starts as SdkSettings.cameraType asks; switchCamera turns it.
     */
    public boolean frontFacing = LegacyCameraFragment.isFrontCameraType();

    /**
     * Opened with a null handler, so these callbacks run on the looper of the thread that called
     * openCamera.
     */
    public final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            cameraDevice = camera;
            // cameraDevice must be set first, because startPreview reads it.
            startPreview();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            // Closing frees the device for other users, and clearing the field stops closeCamera
            // from closing it twice.
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            camera.close();
            cameraDevice = null;
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ekyc_camera, container, false);
        textureView = view.findViewById(R.id.textureView);
        // The listener lets the camera open later if the texture is not yet available at resume.
        textureView.setSurfaceTextureListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the texture is not ready yet, onSurfaceTextureAvailable opens the camera instead.
        if (textureView.isAvailable()) {
            openCamera();
        }
    }

    @Override
    public void onPause() {
        // The camera is released before the fragment pauses.
        closeCamera();
        super.onPause();
    }

    /**
     * Opens the camera facing the way frontFacing says, or the first one when none
     * does. Without the camera permission nothing opens; the next resume tries again.
     */
    public final void openCamera() {
        CameraManager manager = (CameraManager) requireContext().getSystemService(Context.CAMERA_SERVICE);
        int facing = frontFacing ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        try {
            String[] ids = manager.getCameraIdList();
            // With no cameras nothing opens and previewSize stays as it was.
            if (ids.length == 0) {
                return;
            }
            // The fallback when no camera faces the wanted way.
            String cameraId = ids[0];
            for (String id : ids) {
                Integer lensFacing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                // A camera that reports no facing is passed over.
                if (lensFacing != null && lensFacing == facing) {
                    cameraId = id;
                    break;
                }
            }
            StreamConfigurationMap map = manager.getCameraCharacteristics(cameraId)
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // The first size the camera lists for SurfaceTexture output; the aspect ratio of the
            // view follows it.
            previewSize = map.getOutputSizes(SurfaceTexture.class)[0];
            textureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
            // The result comes back later through stateCallback.
            manager.openCamera(cameraId, stateCallback, null);
        } catch (CameraAccessException | SecurityException e) {
            e.printStackTrace();
        }
    }

    public final void startPreview() {
        SurfaceTexture texture = textureView.getSurfaceTexture();
        // Sets the buffer to the chosen preview size before the Surface is made over it, so camera
        // frames match previewSize rather than the view's size.
        texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        Surface surface = new Surface(texture);
        try {
            // The builder is built only inside onConfigured, once the session can take requests.
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(surface);
            cameraDevice.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    // The camera may have closed, for example on pause, while the session was
                    // still being configured.
                    if (cameraDevice == null) {
                        return;
                    }
                    captureSession = session;
                    try {
                        // A repeating request keeps frames flowing until the session is closed.
                        session.setRepeatingRequest(builder.build(), null, null);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public final void closeCamera() {
        // The session is closed before the device it runs on.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
    }

    @Override
    public void switchCamera() {
        // If the texture is not available, the camera opens later in onSurfaceTextureAvailable
        // with the new facing.
        frontFacing = !frontFacing;
        closeCamera();
        if (textureView.isAvailable()) {
            openCamera();
        }
    }

    /**
     * Hands the preview's current bitmap to the host activity. portrait is true for a face
     * picture, false for a document. Nothing happens while the texture has no content.
     */
    public void takePicture(boolean portrait) {
        // getBitmap gives null while the texture is not available.
        Bitmap frame = textureView.getBitmap();
        if (frame == null || !(getActivity() instanceof BaseIdentityActivity)) {
            return;
        }
        ((BaseIdentityActivity) getActivity()).onPictureTaken(frame, portrait);
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
        // The texture can become available before onResume; in that case onResume does the
        // opening, so the camera is not opened twice.
        if (isResumed()) {
            openCamera();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
    }
}
