package app.ekyc.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.telviren.idg.sdk.R;

/**
 * The validation tab of the result screen: three image-quality labels, the validation notice, the
 * validity (expiry) label and the error label. The runnables of this package fill them on the UI
 * thread.
 */
public class IdInfoFragment extends BaseCaptureFragment {

    /**
     * Verdict of one quality flag. NONE means no verdict, and leaves its label as it is.
     */
    public enum Quality {
        NONE,
        GOOD,
        BAD
    }

    public TextView firstQualityText, secondQualityText, thirdQualityText;
    public TextView validationText, validityText, errorText;

    public static IdInfoFragment newInstance() {
        Bundle args = new Bundle();
        IdInfoFragment fragment = new IdInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_id_info, container, false);
        firstQualityText = view.findViewById(R.id.firstQualityText);
        secondQualityText = view.findViewById(R.id.secondQualityText);
        thirdQualityText = view.findViewById(R.id.thirdQualityText);
        validationText = view.findViewById(R.id.validationText);
        validityText = view.findViewById(R.id.validityText);
        errorText = view.findViewById(R.id.errorText);
        return view;
    }
}
