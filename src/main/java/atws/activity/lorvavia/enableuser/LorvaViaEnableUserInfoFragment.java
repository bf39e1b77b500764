package atws.activity.lorvavia.enableuser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;

/**
 * Instructions screen with a primary action and an optional secondary action.
 */
public class LorvaViaEnableUserInfoFragment extends LorvaViaBaseFragment {
    private static final String INSTRUCTIONS = "atws.activity.lorvavia.enableuser.info.instructions";
    private static final String PRIMARY_BUTTON = "atws.activity.lorvavia.enableuser.info.primary";
    private static final String SECONDARY_BUTTON = "atws.activity.lorvavia.enableuser.info.secondary";

    private InfoActionListener m_listener;

    public static Bundle createBundle(int titleTextResId, int instructionsResId, int primaryButtonResId) {
        return createBundle(titleTextResId, instructionsResId, primaryButtonResId, 0);
    }

    /**
     * A secondary button label of 0 hides the secondary action.
     */
    public static Bundle createBundle(int titleTextResId, int instructionsResId, int primaryButtonResId, int secondaryButtonResId) {
        Bundle bundle = createBundle(titleTextResId);
        bundle.putInt(INSTRUCTIONS, instructionsResId);
        bundle.putInt(PRIMARY_BUTTON, primaryButtonResId);
        bundle.putInt(SECONDARY_BUTTON, secondaryButtonResId);
        return bundle;
    }

    public void setOnLorvaViaEnableUserInfoFragmentListener(InfoActionListener listener) {
        m_listener = listener;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.lorvavia_enable_user_info_fragment, container, false);
        Bundle args = getArguments();
        TextView instructions = content.findViewById(R.id.infoInstructions);
        instructions.setText(args.getInt(INSTRUCTIONS));

        Button primary = content.findViewById(R.id.primaryButton);
        primary.setText(args.getInt(PRIMARY_BUTTON));
        primary.setOnClickListener(v -> {
            if (m_listener != null) {
                m_listener.onPrimaryActionClicked();
            }
        });

        Button secondary = content.findViewById(R.id.secondaryButton);
        int secondaryText = args.getInt(SECONDARY_BUTTON, 0);
        if (secondaryText == 0) {
            secondary.setVisibility(View.GONE);
        } else {
            secondary.setText(secondaryText);
            secondary.setOnClickListener(v -> {
                if (m_listener != null) {
                    m_listener.onSecondaryActionClicked();
                }
            });
        }
        return content;
    }

    public interface InfoActionListener {
        void onPrimaryActionClicked();

        void onSecondaryActionClicked();
    }
}
