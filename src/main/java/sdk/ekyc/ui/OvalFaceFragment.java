/*
 * Drives the oval face-capture screen: it inflates the layout, styles the logo, back, exit and
 * support controls from SdkSettings, and shows distance hints in a feedback frame. A Lottie
 * animation walks through the steps and pauses itself at two frame ranges; setMode moves it past
 * each hold and records the step in SdkSettings.stepId and lastStepId. showFaceFeedback, setMode
 * and showFeedbackText first check that the fragment tagged UIFragment is of this class, returning
 * early when the activity is gone or another fragment holds the tag. adjustLayoutHeights sizes the
 * three bands and fades out the opaque cover view.
 */
package sdk.ekyc.ui;

import ai.icenter.face3d.native_lib.Utils;

import android.animation.ValueAnimator;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.utils.SDKEnum;

import app.ekyc.ui.BaseCaptureFragment;
import app.ekyc.ui2.EkycUtils;
import app.ekyc.ui2.SdkSettings;
import sdk.ekyc.ui.callback.FeedbackListener;

public class OvalFaceFragment extends BaseCaptureFragment {
    public LottieAnimationView scanAnimation;
    public RelativeLayout topLayout, middleLayout, bottomLayout;
    public ImageView logoImage;
    public FrameLayout feedbackLayout;
    public TextView feedbackText;
    public TextView guideText;
    public ImageView exitButton, backButton;
    public TextView supportText;
    public View coverView;

    /**
     * Only the support link uses it; while it is null, tapping support skips the request.
     */
    public FeedbackListener listener;

    /**
     * setMode keeps this in step; a done request while still 0 is ignored, so done only follows
     * near.
     */
    public int mode = 0; // 0 - far, 1 - near, 2 - done
    /**
     * The arguments bundle is empty; the fragment reads its settings from SdkSettings.
     */
    public static OvalFaceFragment newInstance() {
        Bundle args = new Bundle();
        OvalFaceFragment fragment = new OvalFaceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ekyc_portrait_oval, container, false);
    }

    /**
     * Marks the far-face step in SdkSettings before wiring the views, so the step ids read far
     * until setMode(1).
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SdkSettings.stepId = SDKEnum.StepIdEnum.CHECK_OVAL_FAR.getValue();
        SdkSettings.lastStepId = SDKEnum.LastStepEnum.Authen_Far_Face.getValue();

        scanAnimation = view.findViewById(R.id.animationScan);
        topLayout = view.findViewById(R.id.rlTop);
        middleLayout = view.findViewById(R.id.rlMiddle);
        bottomLayout = view.findViewById(R.id.rlBottom);
        feedbackLayout = view.findViewById(R.id.rlFeedback);
        coverView = view.findViewById(R.id.viewCover);
        feedbackText = view.findViewById(R.id.txtFeedback);
        supportText = view.findViewById(R.id.tvShowDialogSupport);
        // The two-argument Html.fromHtml exists from API 24; older devices fall back to the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            supportText.setText(Html.fromHtml(getString(R.string.ekyc_support), Html.FROM_HTML_MODE_COMPACT));
        } else {
            supportText.setText(Html.fromHtml(getString(R.string.ekyc_support)));
        }
        // The cover starts fully opaque on top and stays so until adjustLayoutHeights fades it;
        // the feedback frame and text are raised after it so they draw above it.
        coverView.bringToFront();
        coverView.setAlpha(1f);
        feedbackLayout.bringToFront();

        feedbackText.bringToFront();

        // Frames 19–24 and 112–117 are hold ranges. While playback sits in either half-open range,
        // the listener pauses it on every update. Shifting or widening them changes where each
        // step stops. setMode restarts at 26 and 119, just past each range.
        scanAnimation.addAnimatorUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // getFrame returns a float, so truncation decides range membership: 24.9 counts as
                // 24 and pauses, 25.0 does not.
                int currentFrame = (int) scanAnimation.getFrame();
                if (currentFrame >= 19 && currentFrame < 25) {
                    Log.d("jdoe", "pause");

                    scanAnimation.pauseAnimation();
                }
                if (currentFrame >= 112 && currentFrame < 118) {
                    Log.d("jdoe", "pause");

                    scanAnimation.pauseAnimation();
                }
            }
        });

        guideText = view.findViewById(R.id.tvGuideTop);
        guideText.setText(HtmlCompat.fromHtml(getString(R.string.ekyc_face_authen), HtmlCompat.FROM_HTML_MODE_COMPACT));

        logoImage = view.findViewById(R.id.imgLogo);
        // The logo shows unless hideLogo is set. The custom size and image apply only with custom
        // color set and a non-empty base64 image.
        if (!SdkSettings.hideLogo) {
            logoImage.setVisibility(View.VISIBLE);
            if (SdkSettings.isCustomColor) {
                if (!EkycUtils.isEmpty(SdkSettings.logoSource)) {
                    logoImage.getLayoutParams().width = EkycUtils.dpToPx(SdkSettings.logoWidth);
                    logoImage.getLayoutParams().height = EkycUtils.dpToPx(SdkSettings.logoHeight);
                    EkycUtils.loadLogo(logoImage, getActivity(), SdkSettings.logoSource);
                    // A Java int holding an ARGB color is negative when its alpha byte is 0x80 or
                    // more, so opaque colors such as 0xFF000000 pass, while 0 leaves the default
                    // text color.
                    if (SdkSettings.textColor < 0) {
                        supportText.setTextColor(SdkSettings.textColor);
                    }
                }
            }
        } else {
            logoImage.setVisibility(View.INVISIBLE);
        }

        exitButton = view.findViewById(R.id.btnExit);
        backButton = view.findViewById(R.id.btnBack);

        exitButton.bringToFront();
        backButton.bringToFront();
        // Only one of the two buttons is shown; both run the same handler, so the setting changes
        // only which view the user sees.
        if (SdkSettings.swipeDirection.equalsIgnoreCase("right")) {
            backButton.setVisibility(View.INVISIBLE);
            exitButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.VISIBLE);
            exitButton.setVisibility(View.INVISIBLE);
        }

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back press runs before onClickDone, the same for both buttons.
                requireActivity().onBackPressed();
                onClickDone(view);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requireActivity().onBackPressed();
                onClickDone(view);
            }
        });
        supportText.bringToFront();
        // The support flag and the support request happen only when a listener is set;
        // onClickDone runs either way.
        supportText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    SdkSettings.isSupportRequested = true;
                    listener.onSupportRequested("");
                }

                onClickDone(view);
            }
        });
    }

    /**
     * Picks the hint by Utils.MESSAGE constant: FIT, TOO_FAR and TOO_NEAR have their own text,
     * and every other value asks the user to frame their face. The feedback frame becomes visible
     * in all cases.
     */
    public void showFaceFeedback(Utils.MESSAGE returnMessage){
        // Skip unless this fragment is the one shown; a failed check does not skip
        try {
            if (getActivity() == null) return;
            if (!getActivity().getSupportFragmentManager().findFragmentByTag("UIFragment").getClass().getName().equals(OvalFaceFragment.class.getName())) return;
        } catch (Exception e){
            e.printStackTrace();
        }
        // Each branch shows the frame before the text, and showFeedbackText runs its own guard,
        // which can still leave the text unchanged.
        switch (returnMessage) {
            case TOO_FAR:
                feedbackLayout.setVisibility(View.VISIBLE);
                showFeedbackText(getResources().getString(R.string.ekyc_feedback_move_phone_closer));
                break;
            case TOO_NEAR:
                feedbackLayout.setVisibility(View.VISIBLE);
                showFeedbackText(getResources().getString(R.string.ekyc_feedback_move_phone_away));
                break;
            case FIT:
                feedbackLayout.setVisibility(View.VISIBLE);
                showFeedbackText(getResources().getString(R.string.ekyc_feedback_hold_steady));
                break;
            default:
                feedbackLayout.setVisibility(View.VISIBLE);
                showFeedbackText(getResources().getString(R.string.ekyc_feedback_frame_your_face));
        }
    }

    /**
     * The band views must carry LinearLayout params and the logo RelativeLayout params; a failed
     * cast or a null view stops at that step and skips the rest, the cover fade included.
     */
    public void adjustLayoutHeights(LayoutHeights heights){
        try{
            LinearLayout.LayoutParams topParams = (LinearLayout.LayoutParams)topLayout.getLayoutParams();
            topParams.height = heights.topHeight;
            topLayout.setLayoutParams(topParams);

            LinearLayout.LayoutParams middleParams = (LinearLayout.LayoutParams)middleLayout.getLayoutParams();
            middleParams.height = heights.middleHeight;
            middleLayout.setLayoutParams(middleParams);

            LinearLayout.LayoutParams bottomParams = (LinearLayout.LayoutParams)bottomLayout.getLayoutParams();
            bottomParams.height = heights.bottomHeight;
            bottomLayout.setLayoutParams(bottomParams);

            RelativeLayout.LayoutParams logoParams = (RelativeLayout.LayoutParams) logoImage.getLayoutParams();
            // The logo's bottom margin is reset to the _44sdp dimension in pixels, whatever
            // heights are passed.
            logoParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen._44sdp);
            logoImage.setLayoutParams(logoParams);

            // ViewPropertyAnimator starts on its own; the cover fades from its current alpha to 0
            // over 3000 ms and stays in the layout.
            coverView.animate().alpha(0.0f).setDuration(3000);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Values other than 0, 1 and 2 only log. Mode 0 starts playback, which runs until the first
     * hold range; modes 1 and 2 jump past a hold range and resume.
     */
    public void setMode(int mode)  {
        try {
            if (getActivity() == null) return;
            if (!getActivity().getSupportFragmentManager().findFragmentByTag("UIFragment").getClass().getName().equals(OvalFaceFragment.class.getName())) return;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        Log.d("jdoe", "mode: " + mode);
        if (mode == 0) {
            this.mode = mode;
            scanAnimation.playAnimation();
        } else if (mode == 1) {
            SdkSettings.stepId = SDKEnum.StepIdEnum.CHECK_OVAL_NEAR.getValue();
            SdkSettings.lastStepId = SDKEnum.LastStepEnum.Authen_Near_Face.getValue();
            this.mode = mode;
            feedbackLayout.setAlpha(0);
            // 26 lies past the first hold range, 19 to 24, so the pause listener lets playback run
            // on until frame 112.
            scanAnimation.setFrame(26);
            scanAnimation.resumeAnimation();
            // The feedback frame stays hidden for 2000 ms after the jump; alpha is used, not
            // visibility, so showFaceFeedback setting it VISIBLE in that window doesn't reveal it.
            feedbackLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    feedbackLayout.setAlpha(1);
                }
            }, 2000);
        } else if (mode == 2) {
            // Example: setMode(0) then setMode(2) returns here and leaves stepId unchanged; after
            // setMode(1) the same call goes on.
            if (this.mode == 0)
                return;
            // Only stepId changes for done; lastStepId keeps the near value set in mode 1.
            SdkSettings.stepId = SDKEnum.StepIdEnum.DONE_OVAL.getValue();
            this.mode = mode;
            // Unlike mode 1, nothing restores this alpha, so hints stay hidden after done.
            feedbackLayout.setAlpha(0);
            // 119 clears the second hold range, 112 to 117, so playback continues with no further
            // pause.
            scanAnimation.setFrame(119);
            scanAnimation.resumeAnimation();
        }
    }

    /**
     * The first block returns early on a missing activity or another fragment under the tag. The
     * second repeats the lookup and sets the text only when it succeeds, so if the lookup throws,
     * the first catch lets the method go on but the second skips setText.
     */
    public final void showFeedbackText(String text){
        try {
            if (getActivity() == null) return;
            if (!getActivity().getSupportFragmentManager().findFragmentByTag("UIFragment").getClass().getName().equals(OvalFaceFragment.class.getName())) return;
        } catch (Exception e){
            e.printStackTrace();
        }
        try {
            if (getActivity().getSupportFragmentManager().findFragmentByTag("UIFragment").getClass().getName().equals(OvalFaceFragment.class.getName())) {
                feedbackText.setText(text);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
