/*
 * Shows the document-type buttons and turns a tap into the type's int value for listener. Taps
 * that come too soon after the last accepted one are dropped by isClickBlocked.
 */
package app.ekyc.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.utils.SDKEnum;

/**
 * Offline mode's first screen: one button per document type. The chosen type goes to listener.
 */
public class DocumentSelector extends BaseCaptureFragment {

    /**
     * May stay null; taps are then still logged, but no type goes anywhere.
     */
    public DocumentTypeListener listener;

    public static DocumentSelector newInstance() {
        Bundle args = new Bundle();
        DocumentSelector fragment = new DocumentSelector();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_document_selector, container, false);
        // All four buttons share one listener, which tells them apart by view id.
        view.findViewById(R.id.btnIdentityCard).setOnClickListener(clickListener);
        view.findViewById(R.id.btnPassport).setOnClickListener(clickListener);
        view.findViewById(R.id.btnMilitaryCard).setOnClickListener(clickListener);
        view.findViewById(R.id.btnDriverLicense).setOnClickListener(clickListener);
        return view;
    }

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A blocked tap neither reaches the listener nor gets logged.
            if (isClickBlocked()) {
                return;
            }
            int id = v.getId();
            // The identity-card button matches no branch below, so it keeps this default.
            SDKEnum.DocumentTypeEnum type = SDKEnum.DocumentTypeEnum.IDENTITY_CARD;
            if (id == R.id.btnPassport) {
                type = SDKEnum.DocumentTypeEnum.PASSPORT;
            } else if (id == R.id.btnMilitaryCard) {
                type = SDKEnum.DocumentTypeEnum.MILITARY_CARD;
            } else if (id == R.id.btnDriverLicense) {
                type = SDKEnum.DocumentTypeEnum.DRIVER_LICENSE;
            }
            if (listener != null) {
                listener.onDocumentTypeSelected(type.getValue());
            }
            // The click is logged after the listener has run.
            onClickDone(v);
        }
    };

    public interface DocumentTypeListener {
        void onDocumentTypeSelected(int type);
    }
}
