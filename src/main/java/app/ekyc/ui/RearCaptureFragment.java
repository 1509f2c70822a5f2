/*
 * Drives the rear-side card capture. initViews binds the views, applies custom colors and logo,
 * enters REAR and attaches the listeners. handleCapturedImages copies the incoming frame and rear
 * images, optionally validates the rear copy with CardWrapper, and switches to REAR_STOP on the UI
 * thread. Next then hands images to resultCallback (processed through Core in secure mode), and
 * Repeat frees the copies and returns to REAR. A CardWrapper instance is created in onCreateView
 * and deleted in onDestroy. The static SdkSettings fields stepId, lastStepId and token are shared
 * state that this class both reads and writes.
 */
package app.ekyc.ui;

import ai.icenter.face3d.native_lib.CardWrapper;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieAnimationView;
import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.utils.SDKEnum;
import com.telviren.innovation.ai.cv.Core;

import ekyc.core.common.internal.base.BaseIdentityActivity;
import app.ekyc.ui2.DialogHelper;
import app.ekyc.ui2.EkycUtils;
import app.ekyc.ui2.SdkSettings;
import util.random.Encryptor;

/**
 * Rear-side capture screen. REAR shows the live camera guide and REAR_STOP shows the captured
 * preview. Owns the frame and rear bitmap copies and recycles them on repeat and on destroy.
 */
public class RearCaptureFragment extends BaseCaptureFragment {

    public LinearLayout blendedLayout;
    public LinearLayout cameraFocusView;
    public TextView guideImageText;
    public LinearLayout guideLayout;
    public TextView guideTopText;
    public Button forceExitButton;
    public TextView guideBottomText;
    public ImageButton captureButton;
    public ImageButton switchCameraButton;
    public LinearLayout tradeMarkLayout;
    public LinearLayout listButton;
    public LottieAnimationView documentResultAnimation;
    public RelativeLayout cameraResultView;
    public TextView topResultText;
    public LinearLayout repeatButton;
    public ImageView capturedImage;
    public TextView descriptionText;
    public LinearLayout nextButton;
    public TextView repeatText;
    public TextView titleText;
    public LinearLayout tradeMarkStopLayout;

    /**
     * Gets frame then rear when Next is pressed. The secure branch skips a null callback, but the
     * other branch calls it directly, so it must be set before Next is used with secure mode off.
     */
    public CaptureCallback resultCallback;
    /**
     * Starts as REAR and is rewritten only by setCardSide.
     */
    public CardSide side = CardSide.REAR;

    /**
     * ARGB_8888 copy made by handleCapturedImages; null until a capture arrives and set back to
     * null by recycleBitmaps.
     */
    public Bitmap frameBitmap;
    /**
     * Same lifetime as frameBitmap; during REAR_STOP it is also the bitmap shown in capturedImage.
     */
    public Bitmap rearBitmap;

    /**
     * Set only in secure mode when Next is pressed; Core.process may leave either result null, and
     * both are checked before use.
     */
    public Core.Result frameResult;
    public Core.Result rearResult;

    /**
     * Every button passes through onClickDone after its own branch runs, including when no branch
     * matches.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View btn) {
            // While locked, no branch runs and onClickDone is skipped too.
            if (isClickBlocked()) return;

            int id = btn.getId();
            if (id == R.id.btnNext) {

                // Disabling Next at once stops a second tap from processing and delivering the
                // same images again; only entering REAR_STOP enables it again.
                nextButton.setEnabled(false);

                if(SdkSettings.isSecureMode) {

                    // Each stored copy is converted to processing input and run through Core
                    // separately; the copies stay in their fields and are freed later by
                    // recycleBitmaps.
                    rearResult = Core.process(EkycUtils.toProcessingInput(rearBitmap));
                    frameResult = Core.process(EkycUtils.toProcessingInput(frameBitmap));

                    // Keeps the first value: token is set from frameResult only while it is
                    // still blank.
                    if (EkycUtils.isEmpty(SdkSettings.token) && frameResult != null) {
                        SdkSettings.token = frameResult.getToken();
                    }

                    if (rearResult != null && frameResult != null) {
                        // New bitmaps are rebuilt from each result's array; these, not frameBitmap
                        // and rearBitmap, are what get saved and sent to the callback.
                        Bitmap bitmapRear = EkycUtils.toBitmap(rearResult.getArray());
                        Bitmap bitmapFrame = EkycUtils.toBitmap(frameResult.getArray());

                        // The rear preview is stored only when neither image is null or recycled.
                        if (!EkycUtils.anyNullOrRecycled(bitmapRear, bitmapFrame)) {
                            Encryptor.saveBitmap(getContext(), bitmapRear, "rear_preview");
                        }

                        if (resultCallback != null) {
                            // The callback runs even when the save above was skipped, so it can
                            // receive a null or recycled bitmap.
                            resultCallback.onCaptured(bitmapFrame, bitmapRear);
                        }
                    }
                } else {
                    // Without secure mode the raw copies are saved and passed on unchanged, frame
                    // first.
                    Encryptor.saveBitmap(getContext(), rearBitmap, "rear_preview");
                    // These are the fragment's own copies, so a later Repeat or onDestroy recycles
                    // the bitmaps the callback was given.
                    resultCallback.onCaptured(frameBitmap, rearBitmap);
                }

            } else if (id == R.id.btnRepeat) {
                // Freeing both copies first means the next capture starts with no stored images.
                recycleBitmaps();
                setCardSide(CardSide.REAR);
            } else if (id == R.id.btnForceExit) {
                // Outside a BaseIdentityActivity the tap does nothing here but still reaches
                // onClickDone.
                if (getActivity() != null && getActivity() instanceof BaseIdentityActivity) {
                    ((BaseIdentityActivity) getActivity()).forceExit();
                }
            } else if (id == R.id.btnCapture) {
                // Camera2 devices capture through camera2Fragment and the others through
                // legacyCameraFragment, as useAlternativeCamera picks.
                if(getHostActivity() != null) {
                    // With no host activity nothing is captured, yet onClickDone still runs.
                    if (EkycUtils.useAlternativeCamera()) {
                        getHostActivity().camera2Fragment.takePicture(false);
                    } else {
                        getHostActivity().legacyCameraFragment.takePicture(false);
                    }
                }
            }
            onClickDone(btn);
        }
    };

    public static RearCaptureFragment newInstance() {

        // The bundle stays empty; no values are passed through it.
        Bundle args = new Bundle();

        RearCaptureFragment fragment = new RearCaptureFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views are bound and the screen put in REAR before the CardWrapper instance exists; that
        // instance is released in onDestroy.
        View view = inflater.inflate(R.layout.fragment_ekyc_rear, container, false);
        initViews(view);
        CardWrapper.createInstance(requireContext());
        return view;
    }

    @Override
    public void onDestroy() {
        // Both stored copies and the CardWrapper instance are freed before the superclass teardown
        // runs.
        recycleBitmaps();
        CardWrapper.deleteInstance();
        super.onDestroy();
    }

    /**
     * Takes ownership of frame and rear. On the normal path both are recycled here after being
     * copied, so callers must not use them afterwards.
     */
    public void handleCapturedImages(Bitmap frame, Bitmap rear) {

        // Null or recycled images are ignored, and no state changes.
        if (EkycUtils.anyNullOrRecycled(frame, rear)) return;

        // The copy is kept so that the caller's originals can be recycled at the end of this
        // method without affecting the preview.
        rearBitmap = rear.copy(Bitmap.Config.ARGB_8888, false);
        // Validation runs only when SdkSettings.validateCard is set. On failure a retry dialog is
        // shown and no frame copy is made.
        if(SdkSettings.validateCard && !CardWrapper.validate(rearBitmap, 1)){
            // With no activity there is nowhere to show the dialog, so the method just returns.
            if(getActivity() == null) return;
            DialogHelper.showRetryDialog(getActivity());
            return;
        }
        frameBitmap = frame.copy(Bitmap.Config.ARGB_8888, false);

        if (getActivity() != null) {
            // runOnUiThread runs the block at once when already on the UI thread and otherwise
            // queues it; with no activity the copies are kept but the screen stays in REAR.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setCardSide(CardSide.REAR_STOP);
                    capturedImage.setImageBitmap(rearBitmap);
                }
            });
        }
        // The originals can be recycled here because capturedImage was given the rearBitmap copy,
        // not rear.
        frame.recycle();
        rear.recycle();
    }

    /**
     * Every id must exist in the layout, since most of these views are used without a null check.
     * Views are bound first, then styling, state and listeners.
     */
    public final void initViews(View view) {

        // Marks this screen as the rear step in the inherited uiFragmentType.
        uiFragmentType = SDKEnum.UIFragmentEnum.REAR.getValue();

        blendedLayout = view.findViewById(R.id.blendedLayout);
        cameraFocusView = view.findViewById(R.id.viewCameraFocus);
        guideImageText = view.findViewById(R.id.tvGuildImage);
        guideLayout = view.findViewById(R.id.guideLayout);
        guideTopText = view.findViewById(R.id.tvGuideTop);
        forceExitButton = view.findViewById(R.id.btnForceExit);
        guideBottomText = view.findViewById(R.id.tvGuideBottom);
        captureButton = view.findViewById(R.id.btnCapture);
        switchCameraButton = view.findViewById(R.id.btnSwitchCamera);
        tradeMarkLayout = view.findViewById(R.id.llTradeMark);
        listButton = view.findViewById(R.id.btnList);
        documentResultAnimation = view.findViewById(R.id.animationDocumentResult);
        // Raises the animation above its sibling views so the preview does not cover it.
        documentResultAnimation.bringToFront();
        cameraResultView = view.findViewById(R.id.viewCameraResult);
        topResultText = view.findViewById(R.id.tvTopResult);
        // Hidden at start; REAR_STOP is the only place that makes it visible.
        topResultText.setVisibility(View.GONE);
        repeatButton = view.findViewById(R.id.btnRepeat);
        capturedImage = view.findViewById(R.id.imgCaptured);
        descriptionText = view.findViewById(R.id.tv_description);
        nextButton = view.findViewById(R.id.btnNext);
        repeatText = view.findViewById(R.id.textRepeat);
        titleText = view.findViewById(R.id.text);
        tradeMarkStopLayout = view.findViewById(R.id.llTradeMarkStop);


        // Styling applies only when isCustomColor is on and both colors are negative ints. A
        // packed ARGB color with a set alpha top bit, such as 0xFF2196F3, is the int -14575885 and
        // passes, while 0 skips the whole block.
        if(SdkSettings.isCustomColor && SdkSettings.buttonColor < 0 && SdkSettings.textColor < 0) {
            // This cast needs the Next button's background to be a GradientDrawable, or it throws
            // ClassCastException.
            GradientDrawable shape = (GradientDrawable) nextButton.getBackground();
            shape.setColor(SdkSettings.buttonColor);
            titleText.setTextColor(SdkSettings.textColor);
            repeatText.setTextColor(SdkSettings.textColor);
            // Logo sizes are given in dp and converted to pixels for both trademark layouts.
            tradeMarkLayout.getLayoutParams().width = EkycUtils.dpToPx(SdkSettings.logoWidth);
            tradeMarkLayout.getLayoutParams().height = EkycUtils.dpToPx(SdkSettings.logoHeight);
            tradeMarkStopLayout.getLayoutParams().width = EkycUtils.dpToPx(SdkSettings.logoWidth);
            tradeMarkStopLayout.getLayoutParams().height = EkycUtils.dpToPx(SdkSettings.logoHeight);
        }

        // Trademark layouts are shown unless hideLogo is on. The custom logo is applied only
        // when isCustomColor is set and logoSource is not blank.
        if (!SdkSettings.hideLogo) {
            tradeMarkLayout.setVisibility(View.VISIBLE);
            tradeMarkStopLayout.setVisibility(View.VISIBLE);
            if (SdkSettings.isCustomColor) {
                if (!EkycUtils.isEmpty(SdkSettings.logoSource)) {
                    // The same logo source is loaded into the capture layout and the preview
                    // layout.
                    EkycUtils.loadLogo(tradeMarkLayout, getActivity(), SdkSettings.logoSource);
                    EkycUtils.loadLogo(tradeMarkStopLayout, getActivity(), SdkSettings.logoSource);
                }
            }
        } else {
            // INVISIBLE keeps the space the logo takes, unlike GONE.
            tradeMarkLayout.setVisibility(View.INVISIBLE);
            tradeMarkStopLayout.setVisibility(View.INVISIBLE);
        }

        // Must come after the lookups because setCardSide writes to most of these views.
        setCardSide(CardSide.REAR);

        cameraFocusView.setOnTouchListener(new FocusTouchListener(this));

        // These four buttons share clickListener; switchCameraButton and listButton get no
        // listener here.
        captureButton.setOnClickListener(this.clickListener);
        forceExitButton.setOnClickListener(this.clickListener);
        nextButton.setOnClickListener(this.clickListener);
        repeatButton.setOnClickListener(this.clickListener);
    }


    public interface CaptureCallback {
        /**
         * Frame first, rear second. In secure mode these are new processed bitmaps; otherwise they
         * are the fragment's stored copies.
         */
        void onCaptured(Bitmap frame, Bitmap rear);
    }

    /**
     * Each copy that is still live is recycled and its field cleared; null or already recycled
     * copies are skipped, so calling this twice does nothing more.
     */
    public final void recycleBitmaps() {
        if(!EkycUtils.isNullOrRecycled(frameBitmap)) {
            frameBitmap.recycle();
            frameBitmap = null;
        }
        if(!EkycUtils.isNullOrRecycled(rearBitmap)){
            rearBitmap.recycle();
            rearBitmap = null;
        }
    }

    public enum CardSide { REAR, REAR_STOP }

    public final void setCardSide(CardSide side) {
        // Stored before the switch, so side is updated even for a value that matches no case.
        this.side = side;

        switch (side) {
            case REAR:
                // stepId and lastStepId are global SdkSettings fields, so entering a state
                // overwrites whatever step was recorded there before.
                SdkSettings.stepId = SDKEnum.StepIdEnum.BACK_SCREEN.getValue();
                SdkSettings.lastStepId = SDKEnum.LastStepEnum.Capture_Back.getValue();
                // Next stays disabled while capturing; only REAR_STOP enables it.
                nextButton.setEnabled(false);
                guideImageText.setText(getString(R.string.ekyc_capture_rear_card));
                guideTopText.setText("");
                forceExitButton.setVisibility(View.VISIBLE);

                // Guide texts are set only for identity and military cards; for any other
                // documentType the top text stays empty and the bottom text keeps its previous
                // value.
                if(SdkSettings.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue()) {
                    // From API 24 (N), fromHtml takes FROM_HTML_MODE_COMPACT; older versions use
                    // the one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        guideBottomText.setText(Html.fromHtml(getString(R.string.guide_for_capturing_id_card), Html.FROM_HTML_MODE_COMPACT));
                        guideTopText.setText(Html.fromHtml(getString(R.string.str_mat_sau_cmt), Html.FROM_HTML_MODE_COMPACT));

                        // When identityType equals the CCGC type value, the rear-side title is
                        // replaced.
                        if(SdkSettings.identityType == SDKEnum.TypeIdentity.CCGC.getValue()){
                            guideTopText.setText(Html.fromHtml(getString(R.string.str_ccgc), Html.FROM_HTML_MODE_COMPACT));
                        }
                    } else {
                        guideBottomText.setText(Html.fromHtml(getString(R.string.guide_for_capturing_id_card)));
                        guideTopText.setText(Html.fromHtml(getString(R.string.str_mat_sau_cmt)));

                        if(SdkSettings.identityType == SDKEnum.TypeIdentity.CCGC.getValue()){
                            guideTopText.setText(Html.fromHtml(getString(R.string.str_ccgc)));
                        }
                    }
                } else if (SdkSettings.documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        guideBottomText.setText(Html.fromHtml(getString(R.string.guide_for_capturing_id_card), Html.FROM_HTML_MODE_COMPACT));
                        guideTopText.setText(Html.fromHtml(getString(R.string.str_mat_sau_cmt_quandoi), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        guideBottomText.setText(Html.fromHtml(getString(R.string.guide_for_capturing_id_card)));
                        guideTopText.setText(Html.fromHtml(getString(R.string.str_mat_sau_cmt_quandoi)));
                    }
                }


                // Returning to REAR resets only these three visibilities; blendedLayout,
                // guideLayout, switchCameraButton, topResultText and capturedImage keep what
                // REAR_STOP set.
                captureButton.setVisibility(View.VISIBLE);
                listButton.setVisibility(View.GONE);
                cameraResultView.setVisibility(View.GONE);
                break;

            case REAR_STOP:
                // Step ids now record the back-side preview instead of the back-side capture.
                SdkSettings.stepId = SDKEnum.StepIdEnum.PREVIEW_BACK_SCREEN.getValue();
                SdkSettings.lastStepId = SDKEnum.LastStepEnum.Preview_Back.getValue();
                nextButton.setEnabled(true);
                // The result animation plays again each time the preview is entered.
                documentResultAnimation.playAnimation();
                blendedLayout.setVisibility(View.VISIBLE);
                guideLayout.setVisibility(View.VISIBLE);
                switchCameraButton.setVisibility(View.GONE);
                guideTopText.setText("");
                guideBottomText.setText("");
                forceExitButton.setVisibility(View.GONE);
                captureButton.setVisibility(View.GONE);
                listButton.setVisibility(View.VISIBLE);

                if(SdkSettings.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // The rear-side label is passed as a format argument, so the description
                        // string needs a placeholder for it.
                        descriptionText.setText(Html.fromHtml(getString(R.string.description_capturing_id_card, getString(R.string.ekyc_rear)), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        descriptionText.setText(Html.fromHtml(getString(R.string.description_capturing_id_card, getString(R.string.ekyc_rear))));
                    }
                } else if(SdkSettings.documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        descriptionText.setText(Html.fromHtml(getString(R.string.description_capturing_military_card, getString(R.string.ekyc_rear)), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        descriptionText.setText(Html.fromHtml(getString(R.string.description_capturing_military_card, getString(R.string.ekyc_rear))));
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The repeat label is parsed as HTML the same way on both API paths.
                    repeatText.setText(Html.fromHtml(getString(R.string.ekyc_repeat), Html.FROM_HTML_MODE_COMPACT));
                } else {
                    repeatText.setText(Html.fromHtml(getString(R.string.ekyc_repeat)));
                }
                topResultText.setVisibility(View.VISIBLE);
                capturedImage.setVisibility(View.VISIBLE);
                cameraResultView.setVisibility(View.VISIBLE);
                break;
        }
    }
}
