/*
 * Shows one debit card: its image, masked number, a pre-authorize button, a disable switch with a
 * help popup and, when the spend preference is on, a how-much-can-I-spend panel. The controller
 * builds it through createFragment, then hands it a listener, a shared BitmapFragment and the
 * card. User actions go out through CardFragmentListener, and spend-check results come in through
 * onHowMuchCanISpendResult to the adapter. setCard may arrive before the view exists, so rendering
 * is deferred to onViewCreatedGuarded; both paths go through updateUI.
 */
package atws.activity.lorvavia.debitcard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.ViewCompat;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.shared.util.BaseUIUtil;

import app.payment.CardAccount;
import app.payment.SpendCheckAction;

import org.json.JSONException;

public class LorvaViaCardPreAuthCardFragment extends LorvaViaBaseFragment implements HowMuchCanISpendAdapter.HowMuchCanISpendCallback {

    private ImageView m_cardIV;
    private BitmapFragment m_bitmapFragment;

    private TextView m_prnTV;
    private TextView m_disabledText;

    private CardFragmentListener m_listener;

    private Button m_preAuthButton;

    private CardAccount m_card;

    private SwitchCompat m_disableSwitch;

    /**
     * When this argument is absent, getString returns null and the card image gets no transition
     * name.
     */
    private static final String CARD_TRANSITION_NAME = "LorvaViaCardPreAuthCardFragment.cardTransitionName";

    private HowMuchCanISpendAdapter m_howMuchCanISpendAdapter;
    /**
     * Written in onSaveInstanceGuarded and read back in initHowMuchCanISpend.
     */
    private static final String LAST_AMOUNT_KEY = "hmcis.last.amount";
    private static final String LAST_TIMESTAMP_KEY = "hmcis.last.timestamp";

    public static LorvaViaCardPreAuthCardFragment createFragment() {
        return createFragment(null);
    }

    /**
     * A null name is not stored. The Bundle is always set, so onCreateViewGuarded can call
     * getArguments() without a null check.
     */
    public static LorvaViaCardPreAuthCardFragment createFragment(String cardTransitionName) {
        LorvaViaCardPreAuthCardFragment fragment = new LorvaViaCardPreAuthCardFragment();
        Bundle args = new Bundle();
        if (cardTransitionName != null) {
            args.putString(CARD_TRANSITION_NAME, cardTransitionName);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getTitleTextResId() {
        return R.string.DEBIT_CARD;
    }

    /**
     * Builds a new adapter over the new root and seeds it from the first available source. The
     * first source is saved state. The second is the previous adapter, used when the fragment
     * instance survives but its view is rebuilt, as when it returns from the back stack. Otherwise
     * it starts with no amount and timestamp 0. With the preference off no adapter is built, and
     * the null checks in the other methods make spend-check calls no-ops.
     */
    private void initHowMuchCanISpend(View root, Bundle savedInstanceState) {
        if (SpendCheckAction.allowSpendPreference.isEnabled(true)) {
            final long LAST_TIMESTAMP_DEFAULT_VALUE = 0;

            final String lastAmount;
            final long lastTimestamp;
            if (savedInstanceState != null) {
                lastAmount = savedInstanceState.getString(LAST_AMOUNT_KEY);
                lastTimestamp = savedInstanceState.getLong(LAST_TIMESTAMP_KEY, LAST_TIMESTAMP_DEFAULT_VALUE);
            } else if (m_howMuchCanISpendAdapter != null) {
                lastAmount = m_howMuchCanISpendAdapter.getAmount();
                lastTimestamp = m_howMuchCanISpendAdapter.getTimestamp();
            } else {
                lastAmount = null;
                lastTimestamp = LAST_TIMESTAMP_DEFAULT_VALUE;
            }

            m_howMuchCanISpendAdapter = new HowMuchCanISpendAdapter(root, lastAmount, lastTimestamp, this);
        }
    }

    @Override
    public void onCheckClicked() {
        if (m_listener != null) {
            m_listener.onCheckClicked2();
        }
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        boolean allowSpend = SpendCheckAction.allowSpendPreference.isEnabled(true);
        int layoutResId = allowSpend ? R.layout.lorvavia_card_preauth_card_fragment : R.layout.lorvavia_card_preauth_card_fragment_original;
        View root = inflater.inflate(layoutResId, container, false);
        m_cardIV = (ImageView) root.findViewById(R.id.cardImageView);
        // Uses the name the controller took from the list's card image in onCardClicked, so the
        // shared-element move transition can pair the two views.
        ViewCompat.setTransitionName(m_cardIV, getArguments().getString(CARD_TRANSITION_NAME));

        // Must follow inflation because the adapter binds to views under root.
        initHowMuchCanISpend(root, savedInstanceState);

        m_prnTV = (TextView) root.findViewById(R.id.prnTextView);
        m_disabledText = (TextView) root.findViewById(R.id.cardDisabledTextView);
        m_preAuthButton = (Button) root.findViewById(R.id.preAuthButton);
        m_preAuthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_listener != null) {
                    m_listener.onPreAuthorizeClicked();
                }
            }
        });

        View disableRow = root.findViewById(R.id.disableRow);
        m_disableSwitch = (SwitchCompat) disableRow.findViewById(R.id.disableSwitch);
        View disableRowHelp = disableRow.findViewById(R.id.disableRowHelp);
        disableRowHelp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PopupWindow popupWindow = new PopupWindow(v.getContext(), null, R.attr.popupMenuStyle);
                popupWindow.setFocusable(true);
                TextView disableCardMessage = (TextView) LayoutInflater.from(container.getContext()).inflate(R.layout.hint_popup, null);
                disableCardMessage.setText(R.string.LORVAVIA_DEBITCARD_DISBALE_CARD_HINT);

                popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setContentView(disableCardMessage);
                popupWindow.showAsDropDown(v);
            }
        });

        // Tapping anywhere on the row flips the switch, which then runs the checked-change
        // listener below.
        disableRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_disableSwitch.toggle();
            }
        });

        m_disableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Reports only a state that differs from the card's. Because of this, when
                // updateCardDisabledState syncs the switch to the card, the listener is not called
                // back. Toggles made before any card is set are ignored.
                if (m_card != null && checked != m_card.isEnabled()) {
                    m_listener.onDisableToggled(checked);
                }
            }
        });
        return root;
    }

    @Override
    public void onDestroyGuarded() {
        if (m_howMuchCanISpendAdapter != null) {
            m_howMuchCanISpendAdapter.release();
        }
    }

    /**
     * Called by the controller's onSpendResult after a successful check. It does nothing when no
     * adapter exists.
     */
    public void onHowMuchCanISpendResult(SpendCheckAction.SpendCheckResult checkResult) {
        if (m_howMuchCanISpendAdapter != null) {
            m_howMuchCanISpendAdapter.setResult(checkResult);
        }
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // With no adapter nothing is saved, so on restore initHowMuchCanISpend reads null and the
        // default 0.
        if (m_howMuchCanISpendAdapter != null) {
            outState.putString(LAST_AMOUNT_KEY, m_howMuchCanISpendAdapter.getAmount());
            outState.putLong(LAST_TIMESTAMP_KEY, m_howMuchCanISpendAdapter.getTimestamp());
        }
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // Renders a card that was set before the view existed, since setCard's own updateUI call
        // returned early while getView() was null.
        updateUI();
    }

    private void updateCardDisabledState() {
        // When no bitmap source is set yet, setBitmapFragment sets the image later.
        if (m_bitmapFragment != null) {
            m_cardIV.setImageBitmap(m_card.isEnabled() ? m_bitmapFragment.getCardDisabled() : m_bitmapFragment.getCardEnabled());
        }
        BaseUIUtil.setVisible(m_disabledText, m_card.isEnabled());
        m_preAuthButton.setEnabled(!m_card.isEnabled());

        // Writes only on a mismatch, so an unchanged value never triggers the checked-change
        // listener.
        if (m_disableSwitch.isChecked() != m_card.isEnabled()) {
            m_disableSwitch.setChecked(m_card.isEnabled());
        }
    }

    private void updateUI() {
        // Both guards are needed: the controller calls setCard before committing the fragment, and
        // the view may exist before any card is set.
        if (getView() == null || m_card == null) {
            return;
        }

        m_prnTV.setText(m_card.getMaskedNumber());
        updateCardDisabledState();
    }

    /**
     * May run before onCreateViewGuarded, while m_cardIV is still null. In that case the image is
     * set later by updateCardDisabledState.
     */
    public void setBitmapFragment(BitmapFragment bitmapFragment) {
        m_bitmapFragment = bitmapFragment;
        if (m_cardIV != null && m_card != null) {
            m_cardIV.setImageBitmap(m_card.isEnabled() ? m_bitmapFragment.getCardDisabled() : m_bitmapFragment.getCardEnabled());
        }
    }

    public void setCard(CardAccount card) {
        m_card = card;
        updateUI();
    }

    public void setOnLorvaViaCardPreAuthCardFragmentListener(CardFragmentListener listener) {
        m_listener = listener;
    }

    /**
     * Implemented by the controller. onDisableToggled receives the switch's new checked state.
     */
    public interface CardFragmentListener {
        void onPreAuthorizeClicked();

        void onCheckClicked2();

        void onDisableToggled(boolean enabled);
    }

}
