package app.ekyc.ui;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ekyc.core.common.internal.base.BaseIdentityActivity;
import app.ekyc.ui2.EkycUtils;
import app.ekyc.ui2.SdkSettings;

import com.airbnb.lottie.LottieAnimationView;
import com.google.zxing.Result;
import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.utils.SDKEnum;
import com.telviren.idg.sdk.view.MyZXingScannerView;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Fragment that handles QR code scanning for eKYC identity verification.
 * 
 * <p>This fragment provides:</p>
 * <ul>
 *   <li>QR code/barcode scanning using device camera</li>
 *   <li>Result dialog display after a scan</li>
 *   <li>Support for identity card QR scanning (CCGC type)</li>
 *   <li>Custom branding with trade mark customization</li>
 * </ul>
 * 
 * @see BaseCaptureFragment
 */
public class QrCodeFragment extends BaseCaptureFragment implements ZXingScannerView.ResultHandler {
    
    /**
     * Listener interface for QR code dialog events.
     */
    public interface QrDialogListener {
        /**
         * Called when the user accepts a successful scan result.
         */
        void onScanAccepted();
    }

    // ==================== View References ====================
    
    public QrDialogListener listener;
    /**
     * This is bound in onCreateView, before onResume and onPause use it.
     */
    public MyZXingScannerView scannerView;
    public AlertDialog resultDialog;
    public TextView descriptionText;
    public Button forceExitButton;
    public TextView guideTopText;
    public LottieAnimationView scanAnimation;
    public TextView guildImageText;
    public LinearLayout tradeMarkLayout;
    
    // ==================== State Variables ====================
    
    public boolean scanEnabled = true;
    /**
     * A null or empty decoded text counts as a failed scan.
     */
    public String lastScannedCode = "";

    // ==================== Factory Methods ====================
    
    /**
     * Creates a new instance of QrCodeFragment.
     * 
     * @return New QrCodeFragment instance
     */
    @NonNull
    public static QrCodeFragment newInstance() {
        QrCodeFragment fragment = new QrCodeFragment();
        // The arguments bundle is empty, so this screen is configured from the static SdkSettings.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    // ==================== Fragment Lifecycle ====================

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ekyc_qr_code, container, false);
        bindViews(view);
        return view;
    }

    /**
     * The handler is registered before the camera starts, so the first decoded frame has a
     * receiver. The camera is stopped again in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    // ==================== Initialization ====================
    
    /**
     * Binds UI views and configures initial state.
     * 
     * @param view The root view
     */
    public final void bindViews(View view) {
        // Recorded when the view is built, so the help card and last step refer to the QR screen.
        SdkSettings.stepId = SDKEnum.StepIdEnum.QR_SCREEN.getValue();
        SdkSettings.lastStepId = SDKEnum.LastStepEnum.Scan_QR.getValue();

        // Get views
        forceExitButton = view.findViewById(R.id.btnForceExit);
        scannerView = view.findViewById(R.id.viewBarcodeScanner);
        guideTopText = view.findViewById(R.id.tvGuideTop);
        guildImageText = view.findViewById(R.id.tvGuildImage);
        descriptionText = view.findViewById(R.id.tvDescription);
        tradeMarkLayout = view.findViewById(R.id.llTradeMark);
        scanAnimation = view.findViewById(R.id.animationScan);

        // Bring views to front
        forceExitButton.bringToFront();
        guideTopText.bringToFront();
        guildImageText.bringToFront();
        descriptionText.bringToFront();
        tradeMarkLayout.bringToFront();
        scanAnimation.bringToFront();

        // Apply identity type specific text
        if (SdkSettings.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (SdkSettings.identityType == SDKEnum.TypeIdentity.CCGC.getValue()) {
                    guideTopText.setText(Html.fromHtml(getString(R.string.str_ccgc), Html.FROM_HTML_MODE_COMPACT));
                }
            } else {
                if (SdkSettings.identityType == SDKEnum.TypeIdentity.CCGC.getValue()) {
                    guideTopText.setText(Html.fromHtml(getString(R.string.str_ccgc)));
                }
            }
        }

        // Set up force exit button
        forceExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onClickDone runs before the activity is asked to exit.
                onClickDone(view);
                if (getActivity() != null && getActivity() instanceof BaseIdentityActivity) {
                    ((BaseIdentityActivity) getActivity()).forceExit();
                }
            }
        });

        // Configure scanner view
        scannerView.setAutoFocus(true);

        // Show trade mark unless hideLogo is set
        if (!SdkSettings.hideLogo) {
            tradeMarkLayout.setVisibility(View.VISIBLE);
            // Here the trademark is resized only when a custom logo is applied.
            if (SdkSettings.isCustomColor && !EkycUtils.isEmpty(SdkSettings.logoSource)) {
                tradeMarkLayout.getLayoutParams().width = EkycUtils.dpToPx(SdkSettings.logoWidth);
                tradeMarkLayout.getLayoutParams().height = EkycUtils.dpToPx(SdkSettings.logoHeight);
                EkycUtils.loadLogo(tradeMarkLayout, getActivity(), SdkSettings.logoSource);
            }
        } else {
            tradeMarkLayout.setVisibility(View.INVISIBLE);
        }
    }

    // ==================== ZXing Result Handling ====================
    
    /**
     * Called when a QR code is scanned.
     * 
     * @param result The scan result
     */
    @Override
    public void handleResult(Result result) {
        // Null results and results arriving while a dialog is pending are ignored.
        if (result == null || !scanEnabled) {
            return;
        }
        // Cleared before the dialog opens, so frames decoded in the meantime cannot open a second
        // dialog.
        scanEnabled = false;
        lastScannedCode = result.getText();
        showResultDialog(EkycUtils.isEmpty(lastScannedCode));
    }

    // ==================== Dialog Management ====================
    
    /**
     * Shows the result dialog after QR scan.
     * 
     * @param failed Whether the scan failed
     */
    public final void showResultDialog(final boolean failed) {
        // Without a host activity no dialog appears and scanEnabled stays false, so further scans
        // are ignored.
        if (getHostActivity() == null) {
            return;
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity(), R.style.AlertDialogCustom);
        View dialogView = LayoutInflater.from(getHostActivity()).inflate(R.layout.dialog_show_alert_qrcode, null);

        TextView btnAccept = dialogView.findViewById(R.id.btnAccept);
        TextView tvTitle = dialogView.findViewById(R.id.tvTitle);
        ImageView imgStatus = dialogView.findViewById(R.id.imgStatus);
        TextView tvContent = dialogView.findViewById(R.id.tvContent);

        // Apply custom colors
        if (SdkSettings.isCustomColor) {
            // Only a negative configured color, meaning one with the alpha top bit set, is
            // applied.
            if (SdkSettings.buttonColor < 0) {
                GradientDrawable bgShape = (GradientDrawable) btnAccept.getBackground();
                bgShape.setColor(SdkSettings.buttonColor);
            }
        }

        // Set content based on result
        if (!failed) {
            imgStatus.setImageResource(R.drawable.ekyc_ic_status_success);
            tvTitle.setText(R.string.ekyc_title_content_dialog);
            // A successful scan shows SdkSettings.responseJson, not the scanned text.
            tvContent.setText(SdkSettings.responseJson);
        } else {
            imgStatus.setImageResource(R.drawable.ekyc_ic_warning);
            tvTitle.setText(R.string.ekyc_notice_from_contest);
            tvContent.setText(R.string.ekyc_qrcode_invalid);
        }

        // Set up accept button
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scanEnabled = true;
                // The scanner stops its preview and drops its handler after each result.
                scannerView.resumeCameraPreview(QrCodeFragment.this);
                // The listener fires only after a successful scan. After a failed one, accept just
                // re-enables scanning.
                if (!failed && listener != null) {
                    listener.onScanAccepted();
                }
                if (resultDialog != null) {
                    resultDialog.dismiss();
                }
            }
        });

        builder.setView(dialogView);
        // Not cancelable, so the accept button is the only way to close the dialog and resume
        // scanning.
        builder.setCancelable(false);

        resultDialog = builder.create();
        // A transparent window background lets the dialog layout's own shape show through.
        resultDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        resultDialog.show();
    }
}
