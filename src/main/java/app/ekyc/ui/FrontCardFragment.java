/*
 * Runs the front-of-document capture screen in two states: FRONT shows the live guide and capture
 * button, and FRONT_STOP shows the captured card with Next and Repeat. The capture button asks the
 * host activity's camera fragment to take a picture, and setCapturedImages takes the resulting
 * pair, checks the card with the native CardWrapper, keeps private copies and switches to
 * FRONT_STOP on the UI thread. Next hands the pair to the CaptureListener, first through
 * Core.process when secure mode is on. Repeat frees the copies and returns to FRONT. Layout text,
 * theme, logo and step ids are all read from or written to the static SdkSettings, so those values
 * are shared with the rest of the flow.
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

public class FrontCardFragment extends BaseCaptureFragment {
    /**
     * Mirrors the last argument passed to setState, which bindViews sets to FRONT when the view is
     * built.
     */
    public CaptureState state = CaptureState.FRONT;
    /**
     * Only the secure branch of the Next handler checks this for null, so it must be set before
     * Next is pressed when secure mode is off.
     */
    public CaptureListener listener;
    /**
     * Copies owned by this fragment: secondBitmap is the card that was validated and shown in the
     * preview. Both are recycled and set to null by recycleBitmaps on Repeat and in onDestroy.
     */
    public Bitmap firstBitmap, secondBitmap;
    /**
     * Filled only by the Next handler in secure mode. A null result stops the hand-off to the
     * listener.
     */
    public Core.Result firstResult, secondResult;
    public LinearLayout blendedLayout, cameraFocusLayout, guideLayout, tradeMarkLayout, tradeMarkStopLayout, repeatButton,
            nextButton, documentListButton;
    public ImageView captureButton, capturedImageView;
    public LottieAnimationView resultAnimationView;
    public TextView guildImageText, guideBottomText, guideTopText, topResultText, nextText, repeatText,
            descriptionText, chooseNextText;
    public Button forceExitButton;
    public RelativeLayout cameraResultLayout;


    public static FrontCardFragment newInstance() {

        // The arguments bundle stays empty because the screen takes its whole configuration from
        // SdkSettings.
        Bundle args = new Bundle();

        FrontCardFragment fragment = new FrontCardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ekyc_front, container, false);
        bindViews(view);
        // Paired with deleteInstance in onDestroy. The card validation in setCapturedImages runs
        // against this instance.
        CardWrapper.createInstance(requireContext());
        return view;
    }

    /**
     * Takes a capture pair. Null or recycled input is ignored and no state is touched. Only the
     * card (last) goes through the card validator. A rejected capture shows the retry dialog and
     * returns before the inputs are recycled, and the state is not changed.
     */
    public void setCapturedImages(Bitmap first, Bitmap last) {
        if (EkycUtils.anyNullOrRecycled(first, last)) {
            return;
        }
        // The card is copied as an immutable ARGB_8888 bitmap so the preview keeps working after
        // the inputs are recycled at the end.
        secondBitmap = last.copy(Bitmap.Config.ARGB_8888, false);
        // reject the capture when the card detector does not accept it
        if (SdkSettings.validateCard && !CardWrapper.validate(secondBitmap, 0)) {
            // A detached fragment has no activity to host the dialog, so the rejection then only
            // returns.
            if (getActivity() == null) {
                return;
            }
            DialogHelper.showRetryDialog(getActivity());
            return;
        }
        // The frame is copied only after the card has passed, so a rejected pair never replaces
        // firstBitmap.
        firstBitmap = first.copy(Bitmap.Config.ARGB_8888, false);
        if (getActivity() != null) {
            // setState and setImageBitmap touch views, so they are posted to the UI thread. This
            // lets callers invoke this method from a worker thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setState(CaptureState.FRONT_STOP);
                    // The runnable reads the secondBitmap field when it runs, not when it is
                    // posted.
                    capturedImageView.setImageBitmap(secondBitmap);
                }
            });
        }
        // The inputs are recycled here even when no activity was available to post the state
        // change. In that case the screen stays in FRONT while the copies are already held.
        first.recycle();
        last.recycle();
    }

    @Override
    public void onDestroy() {
        // Bitmaps are freed and the native card instance is released before the base class tears
        // the fragment down.
        recycleBitmaps();
        CardWrapper.deleteInstance();
        super.onDestroy();
    }

    public final void bindViews(View view) {
        uiFragmentType = SDKEnum.UIFragmentEnum.FRONT.getValue();
        blendedLayout = view.findViewById(R.id.blendedLayout);
        cameraFocusLayout = view.findViewById(R.id.viewCameraFocus);
        guildImageText = view.findViewById(R.id.tvGuildImage);
        guideLayout = view.findViewById(R.id.guideLayout);
        guideTopText = view.findViewById(R.id.tvGuideTop);
        forceExitButton = view.findViewById(R.id.btnForceExit);
        guideBottomText = view.findViewById(R.id.tvGuideBottom);
        captureButton = view.findViewById(R.id.btnCapture);
        ImageView switchCameraButton = view.findViewById(R.id.btnSwitchCamera);
        tradeMarkLayout = view.findViewById(R.id.llTradeMark);
        documentListButton = view.findViewById(R.id.btnList);
        resultAnimationView = view.findViewById(R.id.animationDocumentResult);
        // Raised above its siblings so the result animation played in FRONT_STOP is not hidden by
        // the preview views.
        resultAnimationView.bringToFront();
        cameraResultLayout = view.findViewById(R.id.viewCameraResult);
        topResultText = view.findViewById(R.id.tvTopResult);
        topResultText.setVisibility(View.GONE);
        repeatButton = view.findViewById(R.id.btnRepeat);
        capturedImageView = view.findViewById(R.id.imgCaptured);
        descriptionText = view.findViewById(R.id.tv_description);
        nextButton = view.findViewById(R.id.btnNext);
        nextText = view.findViewById(R.id.text);
        repeatText = view.findViewById(R.id.textRepeat);
        tradeMarkStopLayout = view.findViewById(R.id.llTradeMarkStop);
        chooseNextText = view.findViewById(R.id.txtChooseNext);
        if (SdkSettings.isCustomColor) {
            // The theme is applied only when both colours are negative ints, that is, with the
            // alpha high bit set: for example, opaque 0xFF2196F3 passes, while a colour with alpha
            // 0x00 is positive and skips the whole block, logo size included. The cast requires
            // the Next button background to be a GradientDrawable.
            if (SdkSettings.buttonColor < 0 && SdkSettings.textColor < 0) {
                GradientDrawable myGrad = (GradientDrawable) nextButton.getBackground();
                myGrad.setColor(SdkSettings.buttonColor);
                nextText.setTextColor(SdkSettings.textColor);
                repeatText.setTextColor(SdkSettings.textColor);
                // set trademark layouts width and height
                tradeMarkLayout.getLayoutParams().width = EkycUtils.dpToPx(SdkSettings.logoWidth);
                tradeMarkLayout.getLayoutParams().height = EkycUtils.dpToPx(SdkSettings.logoHeight);
                tradeMarkStopLayout.getLayoutParams().width = EkycUtils.dpToPx(SdkSettings.logoWidth);
                tradeMarkStopLayout.getLayoutParams().height = EkycUtils.dpToPx(SdkSettings.logoHeight);
            }
        }
        // INVISIBLE keeps the logo's space in the layout, so hiding it does not shift the other
        // views.
        if (!SdkSettings.hideLogo) {
            {
                tradeMarkLayout.setVisibility(View.VISIBLE);
                tradeMarkStopLayout.setVisibility(View.VISIBLE);
                if (SdkSettings.isCustomColor) {
                    // A custom logo is loaded only in custom-colour mode with a non-empty source.
                    // Otherwise the layouts keep what the XML gives them.
                    if (!EkycUtils.isEmpty(SdkSettings.logoSource)) {
                        EkycUtils.loadLogo(tradeMarkLayout, getActivity(), SdkSettings.logoSource);
                        EkycUtils.loadLogo(tradeMarkStopLayout, getActivity(), SdkSettings.logoSource);
                    }
                }
            }
        } else {
            tradeMarkLayout.setVisibility(View.INVISIBLE);
            tradeMarkStopLayout.setVisibility(View.INVISIBLE);
        }

        // Called last because setState touches almost every view bound above.
        setState(CaptureState.FRONT);

        // Touches on the preview area go to FocusTouchListener. Capture, exit, Next and Repeat all
        // share one click handler that branches on the view id.
        cameraFocusLayout.setOnTouchListener(new FocusTouchListener(this));
        captureButton.setOnClickListener(clickListener);
        forceExitButton.setOnClickListener(clickListener);

        nextButton.setOnClickListener(clickListener);
        repeatButton.setOnClickListener(clickListener);
    }

    public final void recycleBitmaps() {
        if (!EkycUtils.isNullOrRecycled(firstBitmap)) {
            firstBitmap.recycle();
            firstBitmap = null;
        }
        if (!EkycUtils.isNullOrRecycled(secondBitmap)) {
            secondBitmap.recycle();
            secondBitmap = null;
        }
    }

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A blocked click returns before onClickDone, so the base class is not told about it.
            if (isClickBlocked()) {
                return;
            }
            int id = v.getId();
            if (id == R.id.btnNext) {
                // Disabled at once to stop a second submission. It is enabled again only when
                // setState(FRONT_STOP) runs after a new accepted capture.
                nextButton.setEnabled(false);
                if (SdkSettings.isSecureMode) {
                    // The card (secondBitmap) is processed before the frame. Each result carries
                    // pixel data that is turned back into a new bitmap below.
                    secondResult = Core.process(EkycUtils.toProcessingInput(secondBitmap));
                    firstResult = Core.process(EkycUtils.toProcessingInput(firstBitmap));

                    // The token is taken from the frame result only when none is stored yet, so a
                    // later capture does not replace it.
                    if (EkycUtils.isEmpty(SdkSettings.token) && firstResult != null) {
                        SdkSettings.token = firstResult.getToken();
                    }

                    // If either result is null, nothing is saved, the listener is not called and
                    // Next stays disabled.
                    if (secondResult != null && firstResult != null) {
                        Bitmap card = EkycUtils.toBitmap(secondResult.getArray());
                        Bitmap frame = EkycUtils.toBitmap(firstResult.getArray());

                        // Only the preview save depends on both converted bitmaps being usable.
                        // The listener call below does not check them.
                        if (!EkycUtils.anyNullOrRecycled(card, frame)) {
                            Encryptor.saveBitmap(getContext(), card, "front_preview");
                        }
                        if (listener != null){
                            // Order matches CaptureListener: firstBitmap's result goes as frame,
                            // secondBitmap's as card.
                            listener.onImagesReady(frame, card);
                        }
                    }
                }else {
                    // Without secure mode, the fragment's own copies are saved and handed over
                    // directly, with no processing step.
                    Encryptor.saveBitmap(getActivity(), secondBitmap, "front_preview");
                    listener.onImagesReady(firstBitmap, secondBitmap);
                }

            } else if (id == R.id.btnRepeat) {
                // The copies are freed and set to null before the state reset. FRONT then disables
                // Next again, so a stale pair cannot be sent.
                recycleBitmaps();
                setState(CaptureState.FRONT);
            } else if (id == R.id.btnForceExit) {
                // Force exit is only possible when the host is a BaseIdentityActivity. Any other
                // host ignores the button.
                if (getActivity() != null && getActivity() instanceof BaseIdentityActivity) {
                    ((BaseIdentityActivity) getActivity()).forceExit();
                }
            } else if (id == R.id.btnCapture) {
                if (getHostActivity() != null) {
                    // The host activity holds both camera fragments, and EkycUtils decides which
                    // one takes the picture.
                    if (EkycUtils.useAlternativeCamera()) {
                        getHostActivity().camera2Fragment.takePicture(false);
                    } else {
                        getHostActivity().legacyCameraFragment.takePicture(false);
                    }
                }
            }
            // Every click that was not blocked reaches onClickDone, including ids that no branch
            // handled.
            FrontCardFragment.super.onClickDone(v);
        }
    };

    /**
     * Records the step in SdkSettings.stepId and lastStepId, then reconfigures the views. Document
     * types other than the four handled here leave the guide texts as they were. HTML strings use
     * FROM_HTML_MODE_COMPACT on API 24 and newer, and the single-argument fromHtml below that.
     */
    public final void setState(CaptureState state) {
        // The new state is stored before the switch, so it is recorded even for values that reach
        // the empty default case.
        this.state = state;
        switch (state) {
            case FRONT:
                SdkSettings.stepId = SDKEnum.StepIdEnum.FRONT_SCREEN.getValue();
                SdkSettings.lastStepId = SDKEnum.LastStepEnum.Capture_Front.getValue();
                nextButton.setEnabled(false);
                blendedLayout.setVisibility(View.VISIBLE);
                guideLayout.setVisibility(View.VISIBLE);
                forceExitButton.setVisibility(View.VISIBLE);
                // Each document type gets its own capture title, guide texts and next-step hint.
                // For identity cards of type CCGC, the generic front-side top text is written
                // first and then replaced.
                if (SdkSettings.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue()) {
                    guildImageText.setText(getString(R.string.ekyc_capture_front_card));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        guideBottomText.setText(Html.fromHtml(getString(R.string.guide_for_capturing_id_card), Html.FROM_HTML_MODE_COMPACT));
                        guideTopText.setText(Html.fromHtml(getString(R.string.str_mat_truoc_cmt), Html.FROM_HTML_MODE_COMPACT));
                        if (SdkSettings.identityType == SDKEnum.TypeIdentity.CCGC.getValue()) {
                            guideTopText.setText(Html.fromHtml(getString(R.string.str_ccgc), Html.FROM_HTML_MODE_COMPACT));
                        }
                    } else {
                        guideBottomText.setText(Html.fromHtml(getString(R.string.guide_for_capturing_id_card)));
                        guideTopText.setText(Html.fromHtml(getString(R.string.str_mat_truoc_cmt)));
                        if (SdkSettings.identityType == SDKEnum.TypeIdentity.CCGC.getValue()) {
                            guideTopText.setText(Html.fromHtml(getString(R.string.str_ccgc)));
                        }
                    }
                    chooseNextText.setText(getString(R.string.ekyc_choose_capture_rear));
                } else if (SdkSettings.documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()) {
                    guildImageText.setText(getString(R.string.ekyc_capture_front_card));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        guideBottomText.setText(Html.fromHtml(getString(R.string.guide_for_capturing_id_card), Html.FROM_HTML_MODE_COMPACT));
                        guideTopText.setText(Html.fromHtml(getString(R.string.str_mat_truoc_cmt_quandoi), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        guideBottomText.setText(Html.fromHtml(getString(R.string.guide_for_capturing_id_card)));
                        guideTopText.setText(Html.fromHtml(getString(R.string.str_mat_truoc_cmt_quandoi)));
                    }
                    chooseNextText.setText(getString(R.string.ekyc_choose_capture_rear));
                } else if (SdkSettings.documentType == SDKEnum.DocumentTypeEnum.PASSPORT.getValue()) {
                    // Passports and driver licences show no capture title over the guide image.
                    guildImageText.setText("");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        guideBottomText.setText(Html.fromHtml(getString(R.string.guide_for_capturing_passport), Html.FROM_HTML_MODE_COMPACT));
                        guideTopText.setText(Html.fromHtml(getString(R.string.str_thong_tin_ho_chieu), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        guideBottomText.setText(Html.fromHtml(getString(R.string.guide_for_capturing_passport)));
                        guideTopText.setText(Html.fromHtml(getString(R.string.str_thong_tin_ho_chieu)));
                    }
                    chooseNextText.setText(getString(R.string.ekyc_choose_next_to_ocr));
                } else if (SdkSettings.documentType == SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue()) {
                    guildImageText.setText("");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        guideBottomText.setText(Html.fromHtml(getString(R.string.guide_for_capturing_id_card), Html.FROM_HTML_MODE_COMPACT));
                        guideTopText.setText(Html.fromHtml(getString(R.string.str_thong_tin_driver), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        guideBottomText.setText(Html.fromHtml(getString(R.string.guide_for_capturing_id_card)));
                        guideTopText.setText(Html.fromHtml(getString(R.string.str_thong_tin_driver)));
                    }
                    chooseNextText.setText(getString(R.string.ekyc_choose_next_to_ocr));
                }
                captureButton.setVisibility(View.VISIBLE);
                documentListButton.setVisibility(View.GONE);
                ((TextView) nextButton.findViewById(R.id.text))
                        .setText(R.string.ekyc_next);
                cameraResultLayout.setVisibility(View.GONE);

                break;

            case FRONT_STOP:
                SdkSettings.stepId = SDKEnum.StepIdEnum.PREVIEW_FRONT_SCREEN.getValue();
                SdkSettings.lastStepId = SDKEnum.LastStepEnum.Preview_Front.getValue();
                nextButton.setEnabled(true);
                // The result animation restarts each time a capture is accepted.
                resultAnimationView.playAnimation();
                guideTopText.setText("");
                guideBottomText.setText("");
                captureButton.setVisibility(View.GONE);
                documentListButton.setVisibility(View.VISIBLE);
                forceExitButton.setVisibility(View.GONE);
                if (SdkSettings.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // The shared description string is filled with the front-side word.
                        // Military cards and driver licences below do the same with their own
                        // strings.
                        descriptionText.setText(Html.fromHtml(getString(R.string.description_capturing_id_card, getString(R.string.ekyc_front)), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        descriptionText.setText(Html.fromHtml(getString(R.string.description_capturing_id_card, getString(R.string.ekyc_front))));
                    }
                    // The top result text is shown only for the two card types, which go on to a
                    // rear capture. Passports and driver licences hide it and label Next as plain
                    // next.
                    topResultText.setVisibility(View.VISIBLE);
                    nextText.setText(getResources().getString(R.string.ekyc_capture_rear_card));
                } else if (SdkSettings.documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        descriptionText.setText(Html.fromHtml(getString(R.string.description_capturing_military_card, getString(R.string.ekyc_front)), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        descriptionText.setText(Html.fromHtml(getString(R.string.description_capturing_military_card, getString(R.string.ekyc_front))));
                    }
                    topResultText.setVisibility(View.VISIBLE);
                    nextText.setText(getResources().getString(R.string.ekyc_capture_rear_card));
                } else if (SdkSettings.documentType == SDKEnum.DocumentTypeEnum.PASSPORT.getValue()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        descriptionText.setText(Html.fromHtml(getString(R.string.description_capturing_passport), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        descriptionText.setText(Html.fromHtml(getString(R.string.description_capturing_passport)));
                    }
                    topResultText.setVisibility(View.GONE);
                    nextText.setText(getResources().getString(R.string.ekyc_next));
                } else if (SdkSettings.documentType == SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        descriptionText.setText(Html.fromHtml(getString(R.string.description_capturing_driver, getString(R.string.ekyc_front)), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        descriptionText.setText(Html.fromHtml(getString(R.string.description_capturing_driver, getString(R.string.ekyc_front))));
                    }
                    topResultText.setVisibility(View.GONE);
                    nextText.setText(getResources().getString(R.string.ekyc_next));
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    repeatText.setText(Html.fromHtml(getString(R.string.ekyc_repeat), Html.FROM_HTML_MODE_COMPACT));
                } else {
                    repeatText.setText(Html.fromHtml(getString(R.string.ekyc_repeat)));
                }
                // The preview image and the result layout become visible only in FRONT_STOP. FRONT
                // hides the result layout again.
                capturedImageView.setVisibility(View.VISIBLE);
                cameraResultLayout.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

    /**
     * FRONT is live capture with Next disabled. FRONT_STOP is the preview of an accepted capture
     * with Next enabled.
     */
    public enum CaptureState {
        FRONT, FRONT_STOP
    }

    /**
     * Argument order is the whole frame, then the card cropped from it. The click handler passes
     * firstBitmap's data as the frame.
     */
    public interface CaptureListener {
        /**
         * Called from the Next click handler. In secure mode the bitmaps are new ones built from
         * Core results. Otherwise they are this fragment's own fields, which Repeat or onDestroy
         * will recycle.
         */
        void onImagesReady(Bitmap frameBitmap, Bitmap cardBitmap);
    }
}
