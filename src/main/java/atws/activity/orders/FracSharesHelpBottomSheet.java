/*
 * Shows a bottom sheet from the frac_shares_help layout with an enable button and a cancel button.
 * Both buttons record a suppression of the "FRAC_SHARES" ad in the session's user settings, ask
 * the hosting order edit fragment to refresh its fractions ad, and then dismiss the sheet. The
 * enable button also asks that fragment to turn on fractional shares. Host calls do nothing unless
 * the activity is an OrderEditActivity whose fragment is non-null. The dialog and both buttons
 * carry the "FRACTIONS_AD" tag through ViewTreeUtils.
 */
package atws.activity.orders;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import app.analytics.ViewTreeUtils;
import app.navigation.AppPlatformHolder;
import atws.app.R;
import atws.shared.ui.TwsBottomSheetDialogFragment;

public class FracSharesHelpBottomSheet extends TwsBottomSheetDialogFragment {
    private void enableFracShares() {
        FragmentActivity activity = getActivity();
        // Over any other activity this step has no effect, and nothing is reported.
        if (!(activity instanceof OrderEditActivity)) {
            return;
        }
        OrderEditFragment fr = ((OrderEditActivity) activity).fragment();
        if (fr != null) {
            fr.enableFracShares();
        }
    }

    private void suppress() {
        // The setting is written before the host check, so the ad is suppressed even when no order
        // editor is present.
        AppPlatformHolder.getSessionController()
                .userSettings().suppressAd("FRAC_SHARES");

        FragmentActivity activity = getActivity();
        if (!(activity instanceof OrderEditActivity)) {
            return;
        }
        OrderEditFragment fr = ((OrderEditActivity) activity).fragment();
        if (fr != null) {
            fr.updateFractionsAd();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        ViewTreeUtils.setDialogTag(dialog, "FRACTIONS_AD");
        return dialog;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.frac_shares_help, null);

        Button enableBtn = content.findViewById(R.id.enable_btn);
        ViewTreeUtils.setViewTag(enableBtn, "FRACTIONS_AD");
        enableBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both host calls use getActivity(), so they run before dismiss().
                suppress();
                enableFracShares();
                dismiss();
            }
        });

        Button cancelBtn = content.findViewById(R.id.cancel_btn);
        ViewTreeUtils.setViewTag(cancelBtn, "FRACTIONS_AD");
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                suppress();
                dismiss();
            }
        });
        return content;
    }
}
