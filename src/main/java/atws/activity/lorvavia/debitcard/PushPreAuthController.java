package atws.activity.lorvavia.debitcard;

import AlvoVik.PaymentType;

import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaActivity;
import atws.app.R;

import app.payment.CardAccount;
import app.payment.DebitCardMerchants;
import app.payment.MerchantController;
import app.payment.PaymentDetails;
import app.payment.SpendCheckAction;
import app.resources.AndroidResources;

import java.text.SimpleDateFormat;
import java.util.Date;

import utils.DateTimeUtils;

/**
 * Drives the charge attempt announced by a push: shows the attempted charge of the card the PRN
 * names, and lets the user authorize it with the PIN, deny it, or dispute it by disabling the card.
 */
public class PushPreAuthController extends LorvaViaDebitCardBaseController<MerchantController>
        implements LorvaViaCardPushPreAuthFragment.Listener, MerchantController.MerchantListener {

    private static final String ARGUMENT_USERNAME = "PushPreAuthController.username";
    private static final String ARGUMENT_PRN = "PushPreAuthController.prn";
    private static final String ARGUMENT_AMOUNT = "PushPreAuthController.amount";
    private static final String ARGUMENT_LOCATION = "PushPreAuthController.location";

    public static Bundle createArguments(String username, String prn, String amount, String location) {
        Bundle args = new Bundle();
        args.putString(ARGUMENT_USERNAME, username);
        args.putString(ARGUMENT_PRN, prn);
        args.putString(ARGUMENT_AMOUNT, amount);
        args.putString(ARGUMENT_LOCATION, location);
        return args;
    }

    public PushPreAuthController(Bundle savedState, LorvaViaActivity activity, int containerId, Bundle args) {
        super(savedState, activity, containerId, args);
        String prn = args.getString(ARGUMENT_PRN);
        // The PRN is the id of the card that is charged.
        CardAccount[] cards = getModel().getAccounts();
        if (cards != null && prn != null) {
            for (CardAccount ca : cards) {
                if (prn.equals(ca.getId())) {
                    setSelectedAccount(ca);
                    break;
                }
            }
        }
        PaymentDetails paymentDetails = new PaymentDetails(PaymentType.ONLINE);
        paymentDetails.setPrimaryValue(args.getString(ARGUMENT_AMOUNT));
        paymentDetails.setSecondaryValue("");
        paymentDetails.setTertiaryValue(args.getString(ARGUMENT_LOCATION));
        setPaymentDetails(paymentDetails);

        LorvaViaCardPushPreAuthFragment fragment = (LorvaViaCardPushPreAuthFragment) getFragmentManager().findFragmentByTag("push_preauth");
        if (fragment == null) {
            fragment = LorvaViaCardPushPreAuthFragment.createFragment(prn, paymentDetails);
            getFragmentManager().beginTransaction().add(getContainerId(), fragment, "push_preauth").commit();
        }
        fragment.setOnLorvaViaCardPushPreAuthFragmentListener(this);
    }

    @Override
    public MerchantController createModel() {
        return getStyle().getMerchantModel(getTransactionId());
    }

    @Override
    public void onResumeInternal() {
        getModel().setListener(this);
    }

    @Override
    public void onControllerPaused() {
        getModel().setListener(null);
    }

    @Override
    public void onAuthorizeClicked() {
        // 1: the base runs the pre-authorization of the payment with the PIN.
        requestPin(1, true, 0, R.string.LORVAVIA_DEBITCARD_PRE_AUTHORIZATION_AMOUNT, R.string.LORVAVIA_DEBITCARD_AUTHORIZE, true, null);
    }

    @Override
    public void onDenyClicked() {
        // A denied charge is not pre-authorized: the screen is closed.
        getActivity2().finish();
    }

    @Override
    public void onDisputeClicked() {
        // An unrecognized charge disables the card.
        setCardEnabled(true);
    }

    @Override
    public void onSpendResult(SpendCheckAction.SpendCheckResult result) {
        // This screen asks for no spend check; a result that still arrives only ends the progress.
        if (result != null) {
            dismissProgress();
        }
    }

    @Override
    public void onMerchantUpdate(DebitCardMerchants.Result merchantUpdate) {
        logger.debug(getLogTag() + ".onMerchantUpdate() no merchant list on this screen");
    }

    @Override
    public String formatSuccessMessage(long serverTimeMillis) {
        String duration = DateTimeUtils.formatDuration(serverTimeMillis - System.currentTimeMillis());
        return duration != null ?
                AndroidResources.getFormattedString(R.string.LORVAVIA_DEBITCARD_PREAUTHORIZE_SUCCESS_PERIOD, duration) :
                AndroidResources.getFormattedString(R.string.LORVAVIA_DEBITCARD_PREAUTHORIZE_SUCCESS_DATE, new SimpleDateFormat().format(new Date(serverTimeMillis)));
    }

    @Override
    public int getReceivedMessageResId() {
        return R.string.LORVAVIA_DEBITCARD_PRE_AUTHORIZATION_RECEIVED;
    }

    @Override
    public String getHmcisTitleKey() {
        return MerchantController.imKey;
    }
}
