/*
 * Shows the migration landing screen, with a title, details, an HTML-formatted warning and a
 * continue button, all filled from joined string resources. Pressing the button calls the host's
 * StreamlineListener.onContinue if one is set. After each resume the host toolbar is made
 * transparent, and the fragment reports an empty title.
 */
package atws.activity.lorvavia.enableuser;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.resources.AndroidResources;
import atws.activity.base.BaseActivity;
import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;

public class LorvaViaEnableUserStreamlineFragment extends LorvaViaBaseFragment {
    private LorvaViaEnableUserStreamlineFragment.StreamlineListener m_listener;

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.lorvavia_enable_user_streamline_fragment, container, false);
        TextView title = v.findViewById(R.id.title);
        title.setText(AndroidResources.getJoinedString(R.string.LORVAVIA_LANDING_MIGRATE_TITLE, "${keyApp}"));
        TextView details = v.findViewById(R.id.details);
        details.setText(AndroidResources.getJoinedString(R.string.LORVAVIA_MIGRATE_TO_DEVICE_DETAILS, "${keyApp}"));
        TextView warning = v.findViewById(R.id.warning_text);
        // Html.fromHtml turns markup in the joined warning text into styled text instead of
        // showing the tags literally.
        warning.setText(Html.fromHtml(AndroidResources.getJoinedString(R.string.LORVAVIA_MIGRATE_TO_DEVICE_WARNING, "${keyApp}")));

        Button continueBtn = v.findViewById(R.id.continue_btn);
        continueBtn.setText(AndroidResources.getJoinedString(R.string.MIGRATE_LORVAVIA, "${keyApp}"));
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps made before a listener is set are ignored.
                if (m_listener != null) {
                    m_listener.onContinue();
                }
            }
        });
        return v;
    }

    @Override
    public void onPostResumeGuarded() {
        super.onPostResumeGuarded();
        // Casts the host to BaseActivity, so this fragment must be hosted by one to reach its
        // toolbar.
        BaseActivity activity = (BaseActivity) getActivity();
        activity.getTwsToolbar().setBackgroundColor(Color.TRANSPARENT);
    }

    public void setFragmentListener(LorvaViaEnableUserStreamlineFragment.StreamlineListener listener) {
        m_listener = listener;
    }

    @Override
    public CharSequence getTitleText() {
        return "";
    }

    public static interface StreamlineListener {
        void onContinue();
    }
}
