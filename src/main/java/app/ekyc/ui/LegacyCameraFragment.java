package app.ekyc.ui;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.utils.SDKEnum;
import com.telviren.idg.sdk.view.AutoFitTextureViewV2;

import java.io.IOException;

import app.ekyc.ui2.SdkSettings;
import ekyc.core.common.internal.base.BaseIdentityActivity;

/**
 * Camera screen on the legacy android.hardware.Camera API. The camera is opened while the screen
 * is resumed; its preview is shown on the texture once that is available, and a preview callback
 * keeps the last frame (NV21), which takePicture turns into the picture.
 */
public class LegacyCameraFragment extends Fragment implements CameraSwitchHandler,
        TextureView.SurfaceTextureListener, Camera.PreviewCallback {

    public AutoFitTextureViewV2 textureView;
    public Camera camera;
    public int previewWidth, previewHeight;
    public byte[] lastFrame;
    /**
     * Starts as SdkSettings.cameraType asks; switchCamera turns it.
     */
    public boolean frontFacing = isFrontCameraType();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ekyc_camera, container, false);
        textureView = view.findViewById(R.id.textureView);
        textureView.setSurfaceTextureListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    public void onPause() {
        closeCamera();
        super.onPause();
    }

    /**
     * The camera facing the way frontFacing says, or the first one when none does.
     */
    public final int findCameraId() {
        int facing = frontFacing ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return 0;
    }

    public static boolean isFrontCameraType() {
        return SdkSettings.cameraType != null && SdkSettings.cameraType == SDKEnum.CameraTypeEnum.FRONT.getValue();
    }

    public final void openCamera() {
        try {
            camera = Camera.open(findCameraId());
        } catch (RuntimeException e) {
            // No permission yet, or the camera is in use: the next resume tries again.
            e.printStackTrace();
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        textureView.setAspectRatio(previewWidth, previewHeight);
        camera.setPreviewCallback(this);
        if (textureView.isAvailable()) {
            startPreview(textureView.getSurfaceTexture());
        }
    }

    public final void startPreview(SurfaceTexture texture) {
        try {
            camera.setPreviewTexture(texture);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void closeCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        lastFrame = null;
    }

    @Override
    public void switchCamera() {
        frontFacing = !frontFacing;
        closeCamera();
        openCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        lastFrame = data;
    }

    /**
     * Hands the last preview frame to the host activity as a bitmap. portrait is true for a face
     * picture, false for a document. Nothing happens before the first frame.
     */
    public void takePicture(boolean portrait) {
        if (lastFrame == null || !(getActivity() instanceof BaseIdentityActivity)) {
            return;
        }
        ((BaseIdentityActivity) getActivity()).onPictureTaken(toBitmap(lastFrame, previewWidth, previewHeight), portrait);
    }

    /**
     * NV21 to ARGB: the full-size Y plane, then one interleaved V,U pair for each 2x2 block.
     * Converted here rather than through YuvImage, whose JPEG encoder is native only.
     */
    public static Bitmap toBitmap(byte[] nv21, int width, int height) {
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            int uvStart = width * height + (row / 2) * width;
            for (int col = 0; col < width; col++) {
                float y = nv21[row * width + col] & 0xff;
                float v = (nv21[uvStart + (col & ~1)] & 0xff) - 128;
                float u = (nv21[uvStart + (col & ~1) + 1] & 0xff) - 128;
                int r = clamp(y + 1.402f * v);
                int g = clamp(y - 0.344f * u - 0.714f * v);
                int b = clamp(y + 1.772f * u);
                pixels[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    public static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
        if (camera != null) {
            startPreview(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
    }
}
