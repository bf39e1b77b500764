package atws.shared.activity.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import auth.AuthToken;

import java.util.ArrayList;
import java.util.List;

import app.ids.LayoutIds2;
import app.ids.StringIds;
import app.ids.ViewIds;

/**
 * Dialog fragment for choosing a second-factor auth method from the list in its arguments; the
 * choice goes to the listener, which dismisses the dialog.
 */
public class SelectAuthFragment extends DialogFragment {
    private SelectAuthListener m_listener;

    public interface SelectAuthListener {
        void onAuthSelected(SelectAuthFragment dialog, AuthToken authToken);

        void onSelectAuthDismissed();
    }

    public static Bundle createBundle(ArrayList<AuthToken> secondFactorList) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("atws.auth.second_factor.list", secondFactorList);
        return bundle;
    }

    public void setOnLorvaViaSelectAuthFragmentListener(SelectAuthListener listener) {
        m_listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = requireActivity().getLayoutInflater();
        View view = layoutInflater.inflate(LayoutIds2.select_auth_dialog, null);
        View title = layoutInflater.inflate(LayoutIds2.select_auth_header, null);
        ((TextView) title.findViewById(ViewIds.dialog_title)).setText(StringIds.select_auth_title);
        ((TextView) title.findViewById(ViewIds.dialog_subtitle)).setText(StringIds.select_auth_subtitle);
        List<AuthToken> factors = (List<AuthToken>) requireArguments().getSerializable("atws.auth.second_factor.list");
        final SelectAuthDialog.AuthMethodAdapter adapter = new SelectAuthDialog.AuthMethodAdapter(layoutInflater,
                factors != null ? factors : new ArrayList<AuthToken>());
        ListView listView = view.findViewById(ViewIds.auth_list);
        listView.setAdapter(adapter);
        listView.setDivider(null);
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            if (m_listener != null) {
                m_listener.onAuthSelected(this, adapter.getItem(position));
            } else {
                dismiss();
            }
        });
        return new AlertDialog.Builder(requireActivity()).setCustomTitle(title).setView(view).create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (m_listener != null) {
            m_listener.onSelectAuthDismissed();
        }
    }
}
