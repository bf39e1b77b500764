package atws.activity.lorvavia.newpassword;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.lorvavia.LorvaViaBaseFragment;

import host.ParcelableAppString;

/**
 * Shows the new password that the key produced; the password travels in the arguments so it
 * survives fragment recreation.
 */
public class LorvaViaNewPasswordFragment extends LorvaViaBaseFragment {
    private static final String PASSWORD = "password";

    public static LorvaViaNewPasswordFragment createFragment(ParcelableAppString password) {
        LorvaViaNewPasswordFragment fragment = new LorvaViaNewPasswordFragment();
        Bundle args = new Bundle();
        args.putParcelable(PASSWORD, password);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView passwordView = new TextView(inflater.getContext());
        passwordView.setTextIsSelectable(true);
        ParcelableAppString password = getArguments().getParcelable(PASSWORD);
        if (password != null) {
            passwordView.setText(password.getDecryptedValue());
        }
        return passwordView;
    }
}
