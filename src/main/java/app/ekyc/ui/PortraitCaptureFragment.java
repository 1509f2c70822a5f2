/*
 * Drives a two-step selfie screen, a live capture step and a review step, which setState switches
 * between. onCreateView inflates the layout, and bindViews finds every view, applies the
 * SdkSettings branding, enters the capture step and attaches one shared click listener. A capture
 * tap asks the host's camera fragment for a picture, and onImageCaptured keeps a copy of the
 * bitmap and moves to the review step. From review, repeat releases the photo and returns to
 * capture, while next may run the photo through Core.process, saves the preview and passes the
 * portrait to the PortraitListener. Window brightness is raised for capture and restored from the
 * saved system value on review.
 */
package app.ekyc.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ekyc.core.common.internal.base.BaseIdentityActivity;
import app.ekyc.ui2.EkycUtils;
import app.ekyc.ui2.SdkSettings;
import util.random.Encryptor;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.utils.SDKEnum;
import com.telviren.innovation.ai.cv.Core;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Fragment for capturing portrait/selfie images
 */
public class PortraitCaptureFragment extends BaseCaptureFragment {
    /**
     * PORTRAIT shows the camera controls and guide texts; PORTRAIT_STOP shows the captured photo
     * with the repeat and next buttons.
     */
    public enum PortraitState {
        PORTRAIT,
        PORTRAIT_STOP
    }
    
    /**
     * The only call to onPortraitsCaptured here puts the portrait in the first argument and passes
     * null for the other two; onSupportRequested fires from the support text.
     */
    public interface PortraitListener {
        void onPortraitsCaptured(Bitmap portrait1, Bitmap portrait2, Bitmap data);
        void onSupportRequested();
    }
    
    /**
     * Both are assigned from outside the fragment, and each click that uses one checks it for null
     * and does nothing if it is unset.
     */
    public PortraitListener listener;
    public CameraSwitchHandler cameraSwitchHandler;
    /**
     * Written only by setState, so it matches the views setState last configured.
     */
    public PortraitState state = PortraitState.PORTRAIT;
    
    // Images
    public Bitmap previewBitmap;
    /**
     * onImageCaptured sets this field and previewBitmap to one shared copy, so recycling either
     * field recycles the other.
     */
    public Bitmap sourceBitmap;
    /**
     * Filled only when next is tapped in secure mode, with Core.process run on each bitmap.
     */
    public Core.Result previewResult;
    public Core.Result sourceResult;
    
    // Views
    public ImageView bottomBackgroundImage;
    public TextView supportText;
    public Button forceExitButton;
    public LinearLayout tradeMarkStopLayout;
    public LinearLayout repeatButtonLayout;
    public RelativeLayout bottomBackgroundLayout;
    public LinearLayout listButtonLayout;
    public LinearLayout blendedLayout;
    public TextView guideTopText;
    public ImageButton captureButton;
    public LinearLayout tradeMarkLayout;
    public TextView descriptionText;
    public ImageButton switchCameraButton;
    public LinearLayout guideLayout;
    public TextView guideBottomText;
    public CircleImageView capturedCircleImage;
    public TextView repeatText;
    public RelativeLayout cameraResultLayout;
    public LinearLayout nextButtonLayout;
    public TextView textNext;
    
    /**
     * The arguments bundle is empty because all configuration is read from the static SdkSettings
     * fields.
     */
    public static PortraitCaptureFragment newInstance() {
        Bundle args = new Bundle();
        PortraitCaptureFragment fragment = new PortraitCaptureFragment();
        fragment.setArguments(args);
        return fragment;
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, 
                           @Nullable Bundle savedInstanceState) {
        // The view is inflated without attaching it; the container only supplies layout params.
        View view = inflater.inflate(R.layout.fragment_ekyc_portrait_basic, container, false);
        bindViews(view);
        return view;
    }
    
    /**
     * Must run before any click or setState call, because those use the view fields without null
     * checks. The layout must contain every id looked up here.
     */
    public final void bindViews(View view) {
        // The static field is shared by every capture fragment, so it holds the type of whichever
        // fragment bound its views last.
        BaseCaptureFragment.uiFragmentType = SDKEnum.UIFragmentEnum.PORTRAIT.getValue();
        
        blendedLayout = view.findViewById(R.id.blendedLayoutForPortrait);
        guideTopText = view.findViewById(R.id.tvGuideTop);
        forceExitButton = view.findViewById(R.id.btnForceExit);
        guideBottomText = view.findViewById(R.id.tvGuideBottom);
        captureButton = view.findViewById(R.id.btnCapture);
        // Moves the button to the top of its parent's drawing order so its siblings do not cover
        // it.
        captureButton.bringToFront();
        
        switchCameraButton = view.findViewById(R.id.btnSwitchCamera);
        tradeMarkLayout = view.findViewById(R.id.llTradeMark);
        listButtonLayout = view.findViewById(R.id.btnList);
        guideLayout = view.findViewById(R.id.guideLayout);
        cameraResultLayout = view.findViewById(R.id.viewCameraResult);
        repeatButtonLayout = view.findViewById(R.id.btnRepeat);
        capturedCircleImage = view.findViewById(R.id.imgCapturedCircle);
        descriptionText = view.findViewById(R.id.tv_description);
        nextButtonLayout = view.findViewById(R.id.btnNext);
        nextButtonLayout.bringToFront();
        textNext = view.findViewById(R.id.text);
        repeatText = view.findViewById(R.id.textRepeat);
        tradeMarkStopLayout = view.findViewById(R.id.llTradeMarkStop);
        supportText = view.findViewById(R.id.tvShowDialogSupport);
        bottomBackgroundImage = view.findViewById(R.id.imgBottomBackground);
        bottomBackgroundLayout = view.findViewById(R.id.rlBottomBackground);
        
        // Set up background for older Android versions
        boolean isAndroidVersionAboveNougat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        // Below API 24 the background image is hidden and its container is made transparent.
        if (!isAndroidVersionAboveNougat) {
            bottomBackgroundImage.setVisibility(View.GONE);
            bottomBackgroundLayout.setBackgroundResource(R.color.transparent);
        }
        
        // Apply custom colors
        if (SdkSettings.isCustomColor && SdkSettings.buttonColor < 0 && SdkSettings.textColor < 0) {
            // This runs only when isCustomColor is set and both colors are negative ints; a color
            // int is negative when its alpha is 0x80 or more, e.g. opaque 0xFF2196F3. The cast
            // requires the next button's background to be a GradientDrawable, otherwise it throws
            // ClassCastException. The logo sizes are converted from dp.
            GradientDrawable bgShape = (GradientDrawable) nextButtonLayout.getBackground();
            bgShape.setColor(SdkSettings.buttonColor);
            textNext.setTextColor(SdkSettings.textColor);
            repeatText.setTextColor(SdkSettings.textColor);
            tradeMarkLayout.getLayoutParams().width = EkycUtils.dpToPx(SdkSettings.logoWidth);
            tradeMarkLayout.getLayoutParams().height = EkycUtils.dpToPx(SdkSettings.logoHeight);
            tradeMarkStopLayout.getLayoutParams().width = EkycUtils.dpToPx(SdkSettings.logoWidth);
            tradeMarkStopLayout.getLayoutParams().height = EkycUtils.dpToPx(SdkSettings.logoHeight);
        }
        
        // Show/hide trademark based on hideLogo
        if (!SdkSettings.hideLogo) {
            tradeMarkLayout.setVisibility(View.VISIBLE);
            tradeMarkStopLayout.setVisibility(View.VISIBLE);
            // The custom logo is loaded only when custom colors are on and logoSource is not
            // empty; otherwise the layouts keep their default content.
            if (SdkSettings.isCustomColor && !EkycUtils.isEmpty(SdkSettings.logoSource)) {
                EkycUtils.loadLogo(tradeMarkLayout, getActivity(), SdkSettings.logoSource);
                EkycUtils.loadLogo(tradeMarkStopLayout, getActivity(), SdkSettings.logoSource);
            }
        } else {
            // INVISIBLE instead of GONE keeps the logo's space in the layout.
            tradeMarkLayout.setVisibility(View.INVISIBLE);
            tradeMarkStopLayout.setVisibility(View.INVISIBLE);
        }
        
        // Set initial state
        setState(PortraitState.PORTRAIT);
        
        // Set click listeners
        captureButton.setOnClickListener(clickListener);
        supportText.setOnClickListener(clickListener);
        forceExitButton.setOnClickListener(clickListener);
        switchCameraButton.setOnClickListener(clickListener);
        nextButtonLayout.setOnClickListener(clickListener);
        repeatButtonLayout.setOnClickListener(clickListener);
    }
    
    /**
     * Besides changing visibility, this writes the global SdkSettings.stepId and lastStepId,
     * toggles the next button and changes the window brightness. getString requires the fragment
     * to be attached, so this must not run after detach.
     */
    public final void setState(PortraitState state) {
        this.state = state;
        
        switch (state) {
            case PORTRAIT:
                SdkSettings.stepId = SDKEnum.StepIdEnum.PORTRAIT_BASIC_SCREEN.getValue();
                SdkSettings.lastStepId = SDKEnum.LastStepEnum.Capture_Face_Basic.getValue();
                // Next stays disabled until a picture arrives; onImageCaptured enables it again.
                nextButtonLayout.setEnabled(false);
                
                // Html.fromHtml with a flags argument exists from API 24; older versions use the
                // one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    guideBottomText.setText(Html.fromHtml(getString(R.string.portrait_guide_bottom_manual), Html.FROM_HTML_MODE_COMPACT));
                    guideTopText.setText(Html.fromHtml(getString(R.string.ekyc_face_authen), Html.FROM_HTML_MODE_COMPACT));
                } else {
                    guideBottomText.setText(Html.fromHtml(getString(R.string.portrait_guide_bottom_manual)));
                    guideTopText.setText(Html.fromHtml(getString(R.string.ekyc_face_authen)));
                }
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    supportText.setText(Html.fromHtml(getString(R.string.ekyc_support), Html.FROM_HTML_MODE_COMPACT));
                } else {
                    supportText.setText(Html.fromHtml(getString(R.string.ekyc_support)));
                }
                
                if (!SdkSettings.isShowHelp) {
                    supportText.setVisibility(View.GONE);
                } else {
                    supportText.setVisibility(View.VISIBLE);
                }
                
                forceExitButton.setVisibility(View.VISIBLE);
                blendedLayout.setVisibility(View.VISIBLE);
                guideLayout.setVisibility(View.VISIBLE);
                
                if (!SdkSettings.isShowSwitchCamera) {
                    switchCameraButton.setVisibility(View.GONE);
                } else {
                    switchCameraButton.setVisibility(View.VISIBLE);
                }
                
                captureButton.setVisibility(View.VISIBLE);
                listButtonLayout.setVisibility(View.GONE);
                cameraResultLayout.setVisibility(View.GONE);
                captureButton.setVisibility(View.VISIBLE);
                
                // Reads the system brightness (0 to 255) so the review step can restore it, then
                // sets this window to 0.8. If the setting cannot be read, 0 is stored, and the
                // review step then sets the window brightness to 0.0. Each entry into PORTRAIT
                // overwrites the inherited originalBrightness.
                if (getActivity() != null) {
                    int brightness = 0;
                    try {
                        if (getActivity() != null) {
                            brightness = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                        }
                    } catch (Settings.SettingNotFoundException e) {
                        e.printStackTrace();
                    }
                    originalBrightness = brightness;
                    WindowManager.LayoutParams attributes = getActivity().getWindow().getAttributes();
                    attributes.screenBrightness = 0.8f;
                    getActivity().getWindow().setAttributes(attributes);
                }
                break;
                
            case PORTRAIT_STOP:
                SdkSettings.stepId = SDKEnum.StepIdEnum.PREVIEW_PORTRAIT_BASIC_SCREEN.getValue();
                SdkSettings.lastStepId = SDKEnum.LastStepEnum.Preview_Face_Basic.getValue();
                nextButtonLayout.setEnabled(true);
                
                if (getActivity() != null) {
                    WindowManager.LayoutParams attributes = getActivity().getWindow().getAttributes();
                    // Converts the stored 0–255 value to the window's 0.0–1.0 scale, e.g. 128 /
                    // 255.0f ≈ 0.502.
                    attributes.screenBrightness = originalBrightness / 255.0f;
                    getActivity().getWindow().setAttributes(attributes);
                }
                
                guideBottomText.setText("");
                switchCameraButton.setVisibility(View.GONE);
                captureButton.setVisibility(View.GONE);
                forceExitButton.setVisibility(View.GONE);
                blendedLayout.setVisibility(View.GONE);
                supportText.setVisibility(View.GONE);
                
                // The next button is relabelled with the completion text, and the capture step
                // does not set the label back.
                TextView nextText = nextButtonLayout.findViewById(R.id.text);
                nextText.setText(R.string.ekyc_complete);
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    descriptionText.setText(Html.fromHtml(getString(R.string.portrait_description), Html.FROM_HTML_MODE_COMPACT));
                } else {
                    descriptionText.setText(Html.fromHtml(getString(R.string.portrait_description)));
                }
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    repeatText.setText(Html.fromHtml(getString(R.string.ekyc_repeat), Html.FROM_HTML_MODE_COMPACT));
                } else {
                    repeatText.setText(Html.fromHtml(getString(R.string.ekyc_repeat)));
                }
                
                listButtonLayout.setVisibility(View.VISIBLE);
                capturedCircleImage.setVisibility(View.VISIBLE);
                cameraResultLayout.setVisibility(View.VISIBLE);
                break;
        }
    }
    
    /**
     * One listener handles all six buttons by view id. Every click that is not blocked ends in
     * onClickDone.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A blocked click also skips onClickDone.
            if (isClickBlocked()) {
                return;
            }
            
            int id = view.getId();
            if (id == R.id.btnCapture) {
                // If the host activity is missing, a capture tap does nothing.
                if (getHostActivity() != null) {
                    // EkycUtils.useAlternativeCamera decides which camera object takes the picture.
                    if (EkycUtils.useAlternativeCamera()) {
                        getHostActivity().camera2Fragment.takePicture(true);
                    } else {
                        getHostActivity().legacyCameraFragment.takePicture(true);
                    }
                }
            } else if (id == R.id.btnSwitchCamera) {
                if (cameraSwitchHandler != null) {
                    cameraSwitchHandler.switchCamera();
                }
            } else if (id == R.id.tvShowDialogSupport) {
                if (getHostActivity() != null && listener != null) {
                    listener.onSupportRequested();
                }
            } else if (id == R.id.btnRepeat) {
                // Recycles the current photo before returning to the capture step.
                releaseBitmaps();
                setState(PortraitState.PORTRAIT);
            } else if (id == R.id.btnNext) {
                // The button is disabled first so a second tap cannot start another round. Only
                // onImageCaptured or entering the review state enables it again.
                nextButtonLayout.setEnabled(false);
                if (SdkSettings.isSecureMode) {
                    // In secure mode, the listener receives the bitmap rebuilt from the result
                    // array, not the captured one. If either result or either rebuilt bitmap is
                    // null or recycled, nothing is saved and no callback runs.
                    previewResult = Core.process(EkycUtils.toProcessingInput(previewBitmap));
                    sourceResult = Core.process(EkycUtils.toProcessingInput(sourceBitmap));
                    // token takes the source result's token only while it is still empty,
                    // so the first value set wins.
                    if (EkycUtils.isEmpty(SdkSettings.token) && sourceResult != null) {
                        SdkSettings.token = sourceResult.getToken();
                    }
                    if (previewResult != null && sourceResult != null) {
                        Bitmap previewBitmapResult = EkycUtils.toBitmap(previewResult.getArray());
                        Bitmap sourceBitmapResult = EkycUtils.toBitmap(sourceResult.getArray());
                        if (!EkycUtils.anyNullOrRecycled(previewBitmapResult, sourceBitmapResult)) {
                            // Only the preview is saved, under the name portrait_preview; the
                            // source goes to the listener.
                            Encryptor.saveBitmap(getContext(), previewBitmapResult, "portrait_preview");
                            if (listener != null) {
                                listener.onPortraitsCaptured(sourceBitmapResult, null, null);
                            }
                        }
                    }
                } else {
                    // Outside secure mode the captured bitmaps are used directly, and both fields
                    // hold the same object.
                    Encryptor.saveBitmap(getContext(), previewBitmap, "portrait_preview");
                    if (listener != null) {
                        listener.onPortraitsCaptured(sourceBitmap, null, null);
                    }
                }
            } else if (id == R.id.btnForceExit) {
                if (getActivity() != null && getActivity() instanceof BaseIdentityActivity) {
                    ((BaseIdentityActivity) getActivity()).forceExit();
                }
            }
            
            // Runs for every branch, including a view id that matches none of them.
            onClickDone(view);
        }
    };
    
    /**
     * Called when camera captures an image
     */
    public void onImageCaptured(Bitmap bitmap) {
        // Null or already recycled input is ignored, and the state does not change.
        if (EkycUtils.isNullOrRecycled(bitmap)) {
            return;
        }
        // An immutable ARGB_8888 copy is kept because the incoming bitmap is recycled at the end
        // of this method, possibly before the posted runnable runs.
        sourceBitmap = previewBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        
        if (getActivity() != null) {
            // View updates are posted to the UI thread, so this method may be called from another
            // thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    nextButtonLayout.setEnabled(true);
                    setState(PortraitState.PORTRAIT_STOP);
                    capturedCircleImage.setImageBitmap(previewBitmap);
                }
            });
        }
        // The copy is a separate bitmap, so recycling the caller's bitmap leaves the stored one
        // usable.
        bitmap.recycle();
    }
    
    /**
     * Recycles the held bitmaps without clearing the fields. When both fields point to one bitmap,
     * the second check finds it already recycled and skips it.
     */
    public final void releaseBitmaps() {
        if (!EkycUtils.isNullOrRecycled(sourceBitmap)) {
            sourceBitmap.recycle();
        }
        if (!EkycUtils.isNullOrRecycled(previewBitmap)) {
            previewBitmap.recycle();
        }
    }
    
    @Override
    public void onDestroy() {
        // The bitmaps are freed before the base class handles its own teardown.
        releaseBitmaps();
        super.onDestroy();
    }
}
