/*
 * Shows a help screen with a guide image, a confirm button and an optional logo, records the help
 * step in SdkSettings, and reports the confirm tap to the UnderstandListener held in callback.
 * bindViews takes the button title from the shared document type, identity type and QR-code mode,
 * and the theme from the custom-colour settings, so those must be set before the view is created.
 */
package app.ekyc.ui;

import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.utils.SDKEnum;

import app.ekyc.ui2.EkycUtils;
import app.ekyc.ui2.SdkSettings;

/**
 * Help screen shown with a guide image. The image comes from the arguments bundle; the static
 * imageResId holds the one the latest newInstance call was given.
 */
public class HelpCardFragment extends BaseCaptureFragment {
    /**
     * Shared by all instances and overwritten by every newInstance call. bindViews reads the image
     * from the arguments bundle instead.
     */
    public static int imageResId;
    /**
     * When no listener is set, a tap on the button only reaches onClickDone.
     */
    public UnderstandListener callback;
    public LinearLayout understandButton, trademarkLayout;
    public ImageView imageView;
    public TextView titleText;

    /**
     * The image id goes in the arguments, so a recreated fragment shows its own image.
     */
    public static HelpCardFragment newInstance(int resId) {
        Bundle args = new Bundle();
        HelpCardFragment fragment = new HelpCardFragment();
        // The key must match the one read by getInt in bindViews.
        args.putInt("imageResId", resId);
        fragment.setArguments(args);
        imageResId = resId;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help_card, container, false);
        bindViews(view);
        return view;
    }

    public final void bindViews(View view) {
        // The step ids are written each time the view is built, so a recreated view records the
        // help step again.
        SdkSettings.stepId = SDKEnum.StepIdEnum.HELP_CARD.getValue();
        SdkSettings.lastStepId = SDKEnum.LastStepEnum.Help_Document.getValue();
        imageView = view.findViewById(R.id.bgHelp);
        understandButton = view.findViewById(R.id.btnUnderstand);
        titleText = view.findViewById(R.id.text);
        understandButton.setOnClickListener(clickListener);
        trademarkLayout = view.findViewById(R.id.llTradeMarkStop);
        if (SdkSettings.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue()) {
            titleText.setText(getString(R.string.ekyc_capture_front_card));
            // For CCGC identity cards with QR-code mode on, the title set just above is replaced
            // by the QR scan text.
            if (SdkSettings.identityType == SDKEnum.TypeIdentity.CCGC.getValue() && SdkSettings.qrCodeMode == SDKEnum.ActiveQRCode.YES.getValue()) {
                titleText.setText(getString(R.string.ekyc_btn_qr_code_scan));
            }
        } else if (SdkSettings.documentType == SDKEnum.DocumentTypeEnum.PASSPORT.getValue() || SdkSettings.documentType == SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue()) {
            // Document types not handled here, such as military cards, keep the title from the
            // layout.
            titleText.setText(getString(R.string.ekyc_got_it));
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // requireArguments throws when no bundle is set, and newInstance always sets one.
            // Below JELLY_BEAN no image is set at all.
            imageView.setImageResource(requireArguments().getInt("imageResId"));
        }
        if (SdkSettings.isCustomColor) {
            // Both colours must be negative (alpha byte 0x80 or more) for any theme change.
            // The button background must be a GradientDrawable for the cast.
            if (SdkSettings.buttonColor < 0 && SdkSettings.textColor < 0 && SdkSettings.buttonColor < 0) {
                // change color of button
                GradientDrawable myGrad = (GradientDrawable) understandButton.getBackground();
                myGrad.setColor(SdkSettings.buttonColor);
                titleText.setTextColor(SdkSettings.textColor);
                // set width, height
                trademarkLayout.getLayoutParams().width = EkycUtils.dpToPx(SdkSettings.logoWidth);
                trademarkLayout.getLayoutParams().height = EkycUtils.dpToPx(SdkSettings.logoHeight);
                // change background
                imageView.setBackgroundColor(SdkSettings.buttonColor);
            }
        }
        // INVISIBLE keeps the logo's space in the layout, so hiding it does not move the image or
        // button.
        if (!SdkSettings.hideLogo) {
            {
                trademarkLayout.setVisibility(View.VISIBLE);
                if (SdkSettings.isCustomColor) {
                    if (!EkycUtils.isEmpty(SdkSettings.logoSource)) {
                        EkycUtils.loadLogo(trademarkLayout, getActivity(), SdkSettings.logoSource);
                    }
                }
            }
        } else {
            trademarkLayout.setVisibility(View.INVISIBLE);
        }
        // The button is raised after the image, so it ends up drawn on top of it.
        imageView.bringToFront();
        understandButton.bringToFront();
    }

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A blocked click returns before onClickDone, so the base class is not told about it.
            if (isClickBlocked()) {
                return;
            }
            if (v.getId() == R.id.btnUnderstand) {
                if (callback != null) {
                    callback.onUnderstand();
                }
            }
            // Called for every click that was not blocked, whether or not a callback handled it.
            HelpCardFragment.super.onClickDone(v);
        }
    };

    public interface UnderstandListener {
        void onUnderstand();
    }

}
