package ekyc.core.common.internal.base;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.telviren.idg.sdk.R;
import com.telviren.innovation.ai.cv.Core;

import app.ekyc.ui.BaseCaptureFragment;
import app.ekyc.ui.Camera2Fragment;
import app.ekyc.ui.DocumentSelector;
import app.ekyc.ui.FrontCardFragment;
import app.ekyc.ui.HelpCardFragment;
import app.ekyc.ui.IdInfoFragment;
import app.ekyc.ui.LegacyCameraFragment;
import app.ekyc.ui.MainResultFragment;
import app.ekyc.ui.PortraitCaptureFragment;
import app.ekyc.ui.QrCodeFragment;
import app.ekyc.ui.RearCaptureFragment;
import app.ekyc.ui.ResultFragment;

/**
 * Host of every screen. The layout holds the camera fragment in cameraContainer, the screen now
 * shown in uiContainer, and a loading view. Network steps are posted on handler, which runs on a
 * worker thread, and come back with runOnUiThread. The face library that Core.process needs is
 * opened with the screen.
 */
public abstract class BaseIdentityActivity extends AppCompatActivity {

    /**
     * The ID-1 card's width over its height (85.6 mm by 54 mm).
     */
    public static final float CARD_RATIO = 85.6f / 54f;

    public HandlerThread handlerThread;
    public Handler handler;

    /**
     * Only one of the two is made, as EkycUtils.useAlternativeCamera decides.
     */
    public Camera2Fragment camera2Fragment;
    public LegacyCameraFragment legacyCameraFragment;

    public BaseCaptureFragment uiFragment;
    public HelpCardFragment helpFragment;
    public FrontCardFragment frontFragment;
    public DocumentSelector documentSelector;
    public ResultFragment resultFragment;
    public MainResultFragment secondaryResultFragment;
    public IdInfoFragment idInfoFragment;
    public QrCodeFragment qrCodeFragment;

    public abstract int getLayoutId();

    /**
     * Runs at the end of onCreate, once the layout is set and handler is running.
     */
    public abstract void init();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        handlerThread = new HandlerThread("IdentityWorker");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        Core.initLibrary(this);
        init();
    }

    @Override
    protected void onDestroy() {
        handlerThread.quitSafely();
        super.onDestroy();
    }

    public void showProcessing() {
        findViewById(R.id.loadingView).setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        findViewById(R.id.loadingView).setVisibility(View.GONE);
    }

    /**
     * Ends the screen without a result, so the caller receives RESULT_CANCELED.
     */
    public void forceExit() {
        finish();
    }

    /**
     * Called by the camera fragments with each picture they take. A document picture (portrait
     * false) also gets its card image, the frame's centred crop in the card's proportions. The
     * pictures go to the capture screen now shown in uiContainer; any other screen ignores them.
     */
    public void onPictureTaken(Bitmap frame, boolean portrait) {
        Bitmap card = portrait ? null : cropCard(frame);
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.uiContainer);
        if (shown instanceof FrontCardFragment) {
            ((FrontCardFragment) shown).setCapturedImages(frame, card);
        } else if (shown instanceof RearCaptureFragment) {
            ((RearCaptureFragment) shown).handleCapturedImages(frame, card);
        } else if (shown instanceof PortraitCaptureFragment) {
            ((PortraitCaptureFragment) shown).onImageCaptured(frame);
        }
    }

    public static Bitmap cropCard(Bitmap frame) {
        int width = frame.getWidth();
        int height = Math.round(width / CARD_RATIO);
        if (height > frame.getHeight()) {
            height = frame.getHeight();
            width = Math.round(height * CARD_RATIO);
        }
        return Bitmap.createBitmap(frame, (frame.getWidth() - width) / 2,
                (frame.getHeight() - height) / 2, width, height);
    }
}
