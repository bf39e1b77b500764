package atws.impact.dialogs.openaccount;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ids.LayoutIds;
import app.ids.ViewIds;

import atws.app.R;
import atws.shared.ui.TwsBottomSheetDialogFragment;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.MobileTool;

/**
 * Offers a visitor who is not a client yet to open an account; the button opens the account
 * page.
 */
public class ImpactNonClientOpenAccountBottomSheetDialog extends TwsBottomSheetDialogFragment {

    public static ImpactNonClientOpenAccountBottomSheetDialog newInstance() {
        return new ImpactNonClientOpenAccountBottomSheetDialog();
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.inflate(LayoutIds.BOTTOM_SHEET_ALERT_DIALOG, container, false);
        Button openButton = new Button(inflater.getContext());
        openButton.setId(R.id.open_account_button);
        openButton.setText(R.string.OPEN_ACCOUNT);
        view.addView(openButton);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(ViewIds.ALERT_TEXTVIEW)).setText(R.string.IMPACT_NON_CLIENT_OPEN_ACCOUNT_MESSAGE);
        view.findViewById(R.id.open_account_button).setOnClickListener(v -> {
            BaseUIUtil.openUrl(requireContext(), MobileTool.ACCOUNT.url());
            dismiss();
        });
    }
}
