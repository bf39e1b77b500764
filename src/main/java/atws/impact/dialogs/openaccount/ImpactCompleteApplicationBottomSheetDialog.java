package atws.impact.dialogs.openaccount;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.alerts.SsoAuthenticator;
import app.ids.LayoutIds;
import app.ids.ViewIds;

import atws.app.R;
import atws.shared.ui.TwsBottomSheetDialogFragment;

import control.AllowedFeatures;
import control.Control;

/**
 * Tells a user whose account application is not complete yet to complete it, and opens the
 * application on the button.
 */
public class ImpactCompleteApplicationBottomSheetDialog extends TwsBottomSheetDialogFragment {
    private static final String TAG = "ImpactCompleteApplicationBottomSheetDialog";
    private static final String MESSAGE_RES_ID = "atws.impact.complete_application.message";

    /** The application of the user is incomplete (and the build is not white label). */
    public static boolean shouldShow() {
        return Control.getInstance().getAllowedFeatures().isApplicationIncomplete() && AllowedFeatures.isNotWhiteLabelAccess();
    }

    /** Shows the sheet when it should show and is not already shown. */
    public static void showIfNeeded(FragmentManager fragmentManager, int messageResId) {
        if (shouldShow() && fragmentManager.findFragmentByTag(TAG) == null) {
            showDialog(fragmentManager, messageResId);
        }
    }

    public static void showDialog(FragmentManager fragmentManager, int messageResId) {
        ImpactCompleteApplicationBottomSheetDialog dialog = new ImpactCompleteApplicationBottomSheetDialog();
        Bundle args = new Bundle();
        args.putInt(MESSAGE_RES_ID, messageResId);
        dialog.setArguments(args);
        dialog.show(fragmentManager, TAG);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.inflate(LayoutIds.BOTTOM_SHEET_ALERT_DIALOG, container, false);
        Button completeButton = new Button(inflater.getContext());
        completeButton.setId(R.id.complete_application_button);
        completeButton.setText(R.string.COMPLETE_APPLICATION);
        view.addView(completeButton);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(ViewIds.ALERT_TEXTVIEW)).setText(requireArguments().getInt(MESSAGE_RES_ID));
        view.findViewById(R.id.complete_application_button).setOnClickListener(v -> {
            SsoAuthenticator.openCompleteApplication(requireActivity());
            dismiss();
        });
    }
}
