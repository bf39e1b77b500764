package atws.shared.activity.login;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import atws.app.R;

/**
 * The entry point to the LorvaVia services on the login screen: a register button while the app is
 * not activated, an authenticate button once it is, a banking button for the banking service the
 * user has, and a badge when a recovery is pending. The controller decides which are shown through
 * setButtonFlags.
 */
public class LorvaViaEntryPointFragment extends Fragment {
    /** The app is not activated: the register button is shown. */
    public static final int FLAG_NOT_ACTIVATED = 1;
    /** The app is activated: the authenticate button is shown. */
    public static final int FLAG_ACTIVATED = 2;
    public static final int FLAG_BANKING = 4;
    public static final int FLAG_RECOVERY_BADGE = 8;

    public interface LorvaViaEntryPointListener {
        void onAuthenticateClicked();

        void onBankingClicked();

        void onRegisterBadgeClicked();

        void onRegisterClicked();
    }

    private LorvaViaEntryPointListener m_listener;
    private int m_buttonFlags;
    private int m_bankingTextId;
    private int m_bankingIconId;
    private Button m_registerButton;
    private Button m_authenticateButton;
    private Button m_bankingButton;
    private TextView m_recoveryBadge;

    /** Puts the drawable at the start of the button, tinted like its text. */
    public static void setupCompoundDrawable(TextView button, int drawableId) {
        if (button == null) {
            return;
        }
        Drawable drawable = AppCompatResources.getDrawable(button.getContext(), drawableId);
        if (drawable != null) {
            drawable = DrawableCompat.wrap(drawable.mutate());
            DrawableCompat.setTintList(drawable, button.getTextColors());
        }
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
    }

    public void setOnLorvaViaEntryPointFragmentListener(LorvaViaEntryPointListener listener) {
        m_listener = listener;
    }

    public void setBankingButton(int textId, int iconId) {
        m_bankingTextId = textId;
        m_bankingIconId = iconId;
        applyBankingButton();
    }

    public void setButtonFlags(int flags) {
        m_buttonFlags = flags;
        applyButtonFlags();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        m_registerButton = addButton(root, R.string.LORVAVIA_REGISTER);
        m_registerButton.setOnClickListener(v -> {
            if (m_listener != null) {
                m_listener.onRegisterClicked();
            }
        });
        m_authenticateButton = addButton(root, R.string.AUTHENTICATE);
        m_authenticateButton.setOnClickListener(v -> {
            if (m_listener != null) {
                m_listener.onAuthenticateClicked();
            }
        });
        m_bankingButton = addButton(root, 0);
        m_bankingButton.setOnClickListener(v -> {
            if (m_listener != null) {
                m_listener.onBankingClicked();
            }
        });
        m_recoveryBadge = new TextView(context);
        m_recoveryBadge.setText(R.string.LORVAVIA_RECOVERY_TITLE);
        m_recoveryBadge.setOnClickListener(v -> {
            if (m_listener != null) {
                m_listener.onRegisterBadgeClicked();
            }
        });
        root.addView(m_recoveryBadge);

        applyBankingButton();
        applyButtonFlags();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        m_registerButton = null;
        m_authenticateButton = null;
        m_bankingButton = null;
        m_recoveryBadge = null;
    }

    private static Button addButton(LinearLayout root, int textId) {
        Button button = new Button(root.getContext());
        if (textId != 0) {
            button.setText(textId);
        }
        root.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    /** Before the view exists the values are kept and applied when it is created. */
    private void applyBankingButton() {
        if (m_bankingButton != null && m_bankingTextId != 0) {
            m_bankingButton.setText(m_bankingTextId);
            setupCompoundDrawable(m_bankingButton, m_bankingIconId);
        }
    }

    private void applyButtonFlags() {
        if (m_registerButton == null) {
            return;
        }
        m_registerButton.setVisibility((m_buttonFlags & FLAG_NOT_ACTIVATED) != 0 ? View.VISIBLE : View.GONE);
        m_authenticateButton.setVisibility((m_buttonFlags & FLAG_ACTIVATED) != 0 ? View.VISIBLE : View.GONE);
        m_bankingButton.setVisibility((m_buttonFlags & FLAG_BANKING) != 0 ? View.VISIBLE : View.GONE);
        m_recoveryBadge.setVisibility((m_buttonFlags & FLAG_RECOVERY_BADGE) != 0 ? View.VISIBLE : View.GONE);
    }
}
