/*
 * Builds the result screen: a tabbed ViewPager of result pages plus an exit button. onCreateView
 * inflates the layout and calls initViews, which creates a ResultPagerAdapter whose page count and
 * pages depend on the static SdkSettings fields for document type, QR mode and identity type. A
 * third QR page exists only for identity cards with QR mode YES and identity type CCGC.
 * updateValidationTab reads the shared SdkSettings.validCount that QualityResultTask adds to, then
 * resets it, so it belongs after the views exist and the count is built.
 */
package app.ekyc.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.telviren.idg.sdk.R;
import com.telviren.idg.sdk.activity.VnptIdentityActivity;
import com.telviren.idg.sdk.utils.SDKEnum;

import ekyc.core.common.internal.base.BaseIdentityActivity;
import app.ekyc.ui2.SdkSettings;

public class MainResultFragment extends BaseCaptureFragment {

    public ViewPager viewPager;
    public TabLayout tabLayout;
    public Button exitButton;
    /**
     * Expected number of checks for identity and military cards, used both as the cap on
     * validCount and as the denominator in the validation tab, so a count of 7 shows "7/10".
     */
    public int identityCount = 10;
    /**
     * Same role as identityCount but for passports and driver licences, so a count of 9 shows
     * "9/9" in green.
     */
    public int otherDocCount = 9;
    /**
     * Must be a VnptIdentityActivity before the exit button is clicked, because the click handler
     * casts it and calls onExit on it.
     */
    public ResultListener listener;

    /**
     * The arguments Bundle stays empty; the fragment takes all of its configuration from
     * SdkSettings.
     */
    public static MainResultFragment newInstance() {
        Bundle args = new Bundle();
        MainResultFragment fragment = new MainResultFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_ekyc_main_result, container, false);
        initViews(view);
        return view;
    }

    /**
     * Rewrites the validation tab title from SdkSettings.validCount, then resets the counter to
     * 0, so each tally is shown once and a second call without new results shows 0. initViews must
     * have run first so tabLayout is set.
     */
    public void updateValidationTab() {
        SpannableString spanString;
        int indexResultMessageTitle;
        int lengthResultMessageTitle;

        if (SdkSettings.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue()) {
            // Clamps an overshooting count so the title never reads above the total; a count of 12
            // becomes 10 and the title shows "10/10" in green.
            if (SdkSettings.validCount > identityCount) {
                SdkSettings.validCount = identityCount;
            }
            String tabTitle = String.format(getResources().getString(R.string.title_validation_count), SdkSettings.validCount + "/" + identityCount);
            spanString = new SpannableString(tabTitle);
            // Colouring starts just after the first colon, so only the count part changes colour;
            // if the title has no colon, indexOf gives -1 and the span starts at 0, colouring the
            // whole title.
            indexResultMessageTitle = tabTitle.indexOf(":") + 1;
            lengthResultMessageTitle = tabTitle.length();
            // Green only when every check passed; any shortfall, including 0, is red.
            if (SdkSettings.validCount == identityCount) {
                spanString.setSpan(
                        new ForegroundColorSpan(getResources().getColor(R.color.md_green_600)),
                        indexResultMessageTitle,
                        lengthResultMessageTitle,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                spanString.setSpan(
                        new ForegroundColorSpan(getResources().getColor(R.color.md_red_600)),
                        indexResultMessageTitle,
                        lengthResultMessageTitle,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Index 1 is the validation page, matching the title that getPageTitle gives for
            // position 1.
            TabLayout.Tab tab = tabLayout.getTabAt(1);
            tab.setText(spanString);
        } else if (SdkSettings.documentType == SDKEnum.DocumentTypeEnum.MILITARY_CARD.getValue()) {
            // Military cards share identityCount and the same styling as identity cards.
            if (SdkSettings.validCount > identityCount) {
                SdkSettings.validCount = identityCount;
            }
            String tabTitle = String.format(getString(R.string.title_validation_count), SdkSettings.validCount + "/" + identityCount);
            spanString = new SpannableString(tabTitle);
            indexResultMessageTitle = tabTitle.indexOf(":") + 1;
            lengthResultMessageTitle = tabTitle.length();
            if (SdkSettings.validCount == identityCount) {
                spanString.setSpan(
                        new ForegroundColorSpan(getResources().getColor(R.color.md_green_600)),
                        indexResultMessageTitle,
                        lengthResultMessageTitle,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                spanString.setSpan(
                        new ForegroundColorSpan(getResources().getColor(R.color.md_red_600)),
                        indexResultMessageTitle,
                        lengthResultMessageTitle,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            TabLayout.Tab tab = tabLayout.getTabAt(1);
            tab.setText(spanString);
        } else if (SdkSettings.documentType == SDKEnum.DocumentTypeEnum.PASSPORT.getValue()
                || SdkSettings.documentType == SDKEnum.DocumentTypeEnum.DRIVER_LICENSE.getValue()) {
            // Passports and driver licences are measured against otherDocCount instead.
            if (SdkSettings.validCount > otherDocCount) {
                SdkSettings.validCount = otherDocCount;
            }

            String tabTitle = String.format(getString(R.string.title_validation_count), SdkSettings.validCount + "/" + otherDocCount);
            spanString = new SpannableString(tabTitle);
            indexResultMessageTitle = tabTitle.indexOf(":") + 1;
            lengthResultMessageTitle = tabTitle.length();
            if (SdkSettings.validCount == otherDocCount) {
                spanString.setSpan(
                        new ForegroundColorSpan(getResources().getColor(R.color.md_green_600)),
                        indexResultMessageTitle,
                        lengthResultMessageTitle,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                spanString.setSpan(
                        new ForegroundColorSpan(getResources().getColor(R.color.md_red_600)),
                        indexResultMessageTitle,
                        lengthResultMessageTitle,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            TabLayout.Tab tab = tabLayout.getTabAt(1);
            tab.setText(spanString);
        }
        // Runs for every document type, so for a type none of the branches match, the tab text is
        // left alone but the count is still cleared.
        SdkSettings.validCount = 0;
    }

    public View.OnClickListener exitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The id check makes the listener act only for btnExit, even if it is attached to
            // other views.
            if (v.getId() == R.id.btnExit) {
                ((VnptIdentityActivity) listener).onExit();
                // getActivity returns null once the fragment is detached, so finish is skipped in
                // that case.
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        }
    };

    /**
     * Requires an attached activity, since the adapter is built from
     * getActivity().getSupportFragmentManager().
     */
    public final void initViews(View v) {
        tabLayout = v.findViewById(R.id.tabResult);
        viewPager = v.findViewById(R.id.view_pager);
        exitButton = v.findViewById(R.id.btnExit);

        ResultPagerAdapter pagerAdapter = new ResultPagerAdapter(getActivity().getSupportFragmentManager(), getActivity());
        // This condition must stay the same as the one in ResultPagerAdapter.getCount and in case
        // 2 of getItem, or the tabs and pages stop lining up.
        if (SdkSettings.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue()
                && SdkSettings.qrCodeMode == SDKEnum.ActiveQRCode.YES.getValue()
                && SdkSettings.identityType == SDKEnum.TypeIdentity.CCGC.getValue()) {
            // With three pages, a limit of 2 keeps every other page alive from any position, so
            // none of the result pages is destroyed and rebuilt while swiping.
            viewPager.setOffscreenPageLimit(2);
        }
        viewPager.setAdapter(pagerAdapter);
        // Creates one tab per adapter page, with titles taken from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        exitButton.setOnClickListener(exitClickListener);
    }

    public interface ResultListener {
    }

    /**
     * Page 0 shows the info result, page 1 the validation result and the optional page 2 the QR
     * result.
     */
    public static class ResultPagerAdapter extends FragmentPagerAdapter {
        public Context context;

        public ResultPagerAdapter(@NonNull FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
        }

        @Override
        public int getCount() {
            // Three pages only in the identity-card, QR-enabled, CCGC case; otherwise two, so
            // position 2 is never requested.
            return SdkSettings.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue()
                    && SdkSettings.qrCodeMode == SDKEnum.ActiveQRCode.YES.getValue()
                    && SdkSettings.identityType == SDKEnum.TypeIdentity.CCGC.getValue() ? 3 : 2;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // Reuses a fragment the hosting BaseIdentityActivity already holds, so its
                    // state and data survive; only when there is none is a new one created.
                    if (context instanceof BaseIdentityActivity && ((BaseIdentityActivity) context).resultFragment != null) {
                        return ((BaseIdentityActivity) context).resultFragment;
                    }
                    return ResultFragment.newInstance();
                case 1:
                    if (context instanceof BaseIdentityActivity && ((BaseIdentityActivity) context).idInfoFragment != null) {
                        return ((BaseIdentityActivity) context).idInfoFragment;
                    }
                    return IdInfoFragment.newInstance();
                case 2:
                    // If this check fails, control falls through to default and returns null;
                    // getCount keeps that position out of range in that case.
                    if (SdkSettings.documentType == SDKEnum.DocumentTypeEnum.IDENTITY_CARD.getValue()
                            && SdkSettings.qrCodeMode == SDKEnum.ActiveQRCode.YES.getValue()
                            && SdkSettings.identityType == SDKEnum.TypeIdentity.CCGC.getValue()) {
                        if (context instanceof BaseIdentityActivity && ((BaseIdentityActivity) context).qrCodeFragment != null) {
                            return ((BaseIdentityActivity) context).qrCodeFragment;
                        }
                        return QrCodeFragment.newInstance();
                    }
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return context.getString(R.string.ekyc_title_info);
                case 1:
                    return context.getString(R.string.ekyc_title_validation);
                // Covers position 2, the QR page, and any higher index.
                default:
                    return context.getString(R.string.ekyc_result_title_qr_code);
            }
        }
    }
}
