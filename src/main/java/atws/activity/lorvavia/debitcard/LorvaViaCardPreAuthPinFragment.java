/*
 * Shows a pre-authorization message, an optional merchant name and an amount above an authorize
 * button. All three values come from fragment arguments built by the createFragment overloads.
 */
package atws.activity.lorvavia.debitcard;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;

public class LorvaViaCardPreAuthPinFragment extends LorvaViaBasePinFragment {
    private static final String MERCHANT = "merchant";
    private static final String AMOUNT = "amount";
    private static final String MESSAGE = "message";

    /**
     * Shortest overload: no merchant, request id 0 and the standard pre-authorization message.
     */
    public static LorvaViaCardPreAuthPinFragment createFragment(String amount) {
        return createFragment(amount, null);
    }

    public static LorvaViaCardPreAuthPinFragment createFragment(String amount, String merchantName) {
        return createFragment(0, R.string.LORVAVIA_DEBITCARD_PRE_AUTHORIZATION_AMOUNT, amount, merchantName);
    }

    /**
     * Uses the same standard message and no merchant, but takes a request id from the caller.
     */
    public static LorvaViaCardPreAuthPinFragment createFragment(int nextRequestId, String amount) {
        return createFragment(nextRequestId, R.string.LORVAVIA_DEBITCARD_PRE_AUTHORIZATION_AMOUNT, amount, null);
    }

    public static LorvaViaCardPreAuthPinFragment createFragment(int nextRequestId, int messageResId, String amount, String merchantName) {
        LorvaViaCardPreAuthPinFragment f = new LorvaViaCardPreAuthPinFragment();
        Bundle args = LorvaViaBaseFragment.createBundle(nextRequestId);
        args.putInt(MESSAGE, messageResId);
        args.putString(AMOUNT, amount);
        // The merchant key is written only when a name is given, so onCreateViewGuardedInt reads
        // null and hides the merchant line when none was passed.
        if (merchantName != null) {
            args.putString(MERCHANT, merchantName);
        }
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreateViewGuardedInt(View v) {
        TextView messageTV = (TextView) v.findViewById(R.id.messageTextView);
        TextView merchantTV = (TextView) v.findViewById(R.id.merchantTextView);
        TextView amountTV = (TextView) v.findViewById(R.id.amountTextView);

        Bundle args = getArguments();
        // MESSAGE holds a string resource id, so setText resolves it as a resource rather than
        // showing a number.
        messageTV.setText(getArguments().getInt(MESSAGE));
        String merchantName = args.getString(MERCHANT);
        if (merchantName != null) {
            merchantTV.setText(merchantName);
        } else {
            merchantTV.setVisibility(View.GONE);
        }
        // Falls back to an empty string if the amount key is absent.
        amountTV.setText(args.getString(AMOUNT, ""));
    }

    /**
     * These overrides of LorvaViaBasePinFragment report the layout to inflate and the id of the
     * authorize button.
     */
    @Override
    public int getFragmentResId() {
        return R.layout.lorvavia_card_preauth_pin_fragment;
    }

    @Override
    public int getActionButtonId() {
        return R.id.authorizeButton;
    }

}
