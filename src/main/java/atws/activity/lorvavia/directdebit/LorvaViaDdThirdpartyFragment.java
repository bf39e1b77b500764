package atws.activity.lorvavia.directdebit;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import atws.app.R;

/**
 * Help dialog about direct debit requests of third parties; its action opens Account Management
 * through the listener.
 */
public class LorvaViaDdThirdpartyFragment extends DialogFragment {
    private OnThirdpartyActionListener m_listener;

    public interface OnThirdpartyActionListener {
        void onActionClicked(LorvaViaDdThirdpartyFragment fragment);
    }

    public void setOnLorvaViaDdThirdpartyFragmentListener(OnThirdpartyActionListener listener) {
        m_listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setMessage(R.string.LORVAVIA_DIRECTDEBIT_THIRDPARTY_INFO)
                .setPositiveButton(R.string.LAUNCH_ACCOUNT_MANAGEMENT, (dialog, which) -> {
                    if (m_listener != null) {
                        m_listener.onActionClicked(this);
                    }
                })
                .setNegativeButton(R.string.CANCEL, null)
                .create();
    }
}
