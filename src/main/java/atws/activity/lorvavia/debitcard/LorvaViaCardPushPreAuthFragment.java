/*
 * Shows an attempted charge with its amount, merchant and PRN, and offers authorize, deny and a
 * dispute link. Both values it needs come from fragment arguments set in createFragment. Each of
 * the three actions is forwarded to the Listener set through
 * setOnLorvaViaCardPushPreAuthFragmentListener.
 */
package atws.activity.lorvavia.debitcard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.shared.ui.component.LinkTextView;
import atws.shared.util.BaseUIUtil;

import app.payment.PaymentDetails;

import app.resources.AndroidResources;

public class LorvaViaCardPushPreAuthFragment extends LorvaViaBaseFragment {

    private static final String PRN = "prn";
    private static final String PAYMENT = "payment";

    private Listener m_listener;

    /**
     * Stores the PRN and the parcelable PaymentDetails in the arguments, so both are available
     * again when the fragment is re-created.
     */
    public static LorvaViaCardPushPreAuthFragment createFragment(String prn, PaymentDetails paymentDetails) {
        LorvaViaCardPushPreAuthFragment f = new LorvaViaCardPushPreAuthFragment();
        Bundle args = new Bundle();
        args.putString(PRN, prn);
        args.putParcelable(PAYMENT, paymentDetails);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.lorvavia_card_push_preauth_fragment, container, false);

        Bundle args = getArguments();

        String prn = args.getString(PRN);
        // Unpacked from the arguments written in createFragment. Below, the amount line joins the
        // secondary value, a space and the primary value in that order, and the tertiary value
        // fills the merchant line.
        PaymentDetails paymentDetails = (PaymentDetails) args.getParcelable(PAYMENT);

        ((TextView) v.findViewById(R.id.amountTextView)).setText(paymentDetails.getSecondaryValue() + " " + paymentDetails.getPrimaryValue());
        ((TextView) v.findViewById(R.id.merchantTextView)).setText(paymentDetails.getTertiaryValue());
        ((TextView) v.findViewById(R.id.prnTextView)).setText(AndroidResources.getString(R.string.PRN) + ": " + prn);

        // createLinkText gives the dispute text link styling, and it is set as SPANNABLE; tapping
        // the link calls onDisputeClicked.
        LinkTextView disableCardLink = (LinkTextView) v.findViewById(R.id.disable_card);
        CharSequence textToDisable = BaseUIUtil.createLinkText(AndroidResources.getString(R.string.DONT_RECOGNIZE_TRANSACTION));
        disableCardLink.setText(textToDisable, TextView.BufferType.SPANNABLE);
        // These handlers call m_listener without a null check, so the listener has to be set
        // before the user can tap anything.
        disableCardLink.linkClickCallback(new Runnable() {
            @Override
            public void run() {
                m_listener.onDisputeClicked();
            }
        }, true);

        v.findViewById(R.id.denyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_listener.onDenyClicked();
            }
        });

        v.findViewById(R.id.authorizeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_listener.onAuthorizeClicked();
            }
        });

        return v;
    }

    public void setOnLorvaViaCardPushPreAuthFragmentListener(Listener listener) {
        m_listener = listener;
    }

    @Override
    public int getTitleTextResId() {
        return R.string.CHARGE_ATTEMPTED;
    }

    public interface Listener {
        void onDisputeClicked();

        void onDenyClicked();

        void onAuthorizeClicked();
    }

}
