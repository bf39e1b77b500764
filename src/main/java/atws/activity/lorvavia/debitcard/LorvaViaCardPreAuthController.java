/*
 * Drives the debit card flow in a LorvaViaActivity container and decides whether to open on a card
 * list or go straight to one card. It moves between list, card and select-amount fragments, tagged
 * "list", "card" and "select_amount", and passes user actions to a MerchantController model. PIN
 * entries, dialogs and server replies come back through overridden callbacks, which update the
 * shared cards array and the card fragment. The cards array, the retained BitmapFragment and the
 * HMCIS back stack id survive recreation; on restore, listeners are reattached to the fragments
 * the FragmentManager rebuilt. The model listener is set only between onResumeInternal and
 * onControllerPaused.
 */
package atws.activity.lorvavia.debitcard;

import AlvoVik.PaymentType;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.transition.Slide;
import android.transition.TransitionInflater;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;

import atws.activity.lorvavia.LorvaViaActivity;
import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.activity.lorvavia.depositcheck.LorvaViaCheckActivity;
import atws.activity.lorvavia.directdebit.LorvaViaDdActivity;
import atws.app.R;

import app.navigation.AppPlatformHolder;
import app.branezo.LorvaViaMessage;
import app.melneto.LorvaViaPlatformAccessor;
import app.payment.CardAccount;
import app.payment.Merchant;
import app.payment.MerchantController;
import app.payment.DebitCardMerchants;
import app.payment.PaymentDetails;
import app.payment.SpendCheckAction;
import app.resources.AndroidResources;
import app.validation.ErrorText;
import lorvavia.model.LorvaViaModel;
import control.Control;

import java.text.SimpleDateFormat;
import java.util.Date;

import utils.DateTimeUtils;

public class LorvaViaCardPreAuthController extends LorvaViaDebitCardBaseController<MerchantController>
        implements LorvaViaCardPreAuthCardFragment.CardFragmentListener, LorvaViaCardPreAuthListFragment.Listener,
        LorvaViaCardPreAuthSelectAmountFragment.Listener, MerchantController.MerchantListener {

    /**
     * Sets which extra features the list may offer and whether the direct debit screen shows info.
     * The two modes differ only in m_showInfo, which is read only in onTransactionTypeClicked.
     */
    public enum LorvaViaCardPreAuthMode {
        FULL_MODE(true, true, true, false),
        LEAF_MODE(true, true, true, true);
        public final boolean m_hasCheckDeposit;
        public final boolean m_hasCheckHistory;
        public final boolean m_hasDirectDebit;
        private final boolean m_showInfo;

        LorvaViaCardPreAuthMode(boolean hasCheckDeposit, boolean hasCheckHistory, boolean hasDirectDebit, boolean showInfo) {
            m_hasCheckDeposit = hasCheckDeposit;
            m_hasCheckHistory = hasCheckHistory;
            m_hasDirectDebit = hasDirectDebit;
            m_showInfo = showInfo;
        }

        public boolean hasCheckDeposit() {
            return m_hasCheckDeposit;
        }

        public boolean hasCheckHistory() {
            return m_hasCheckHistory;
        }

        public boolean hasDirectDebit() {
            return m_hasDirectDebit;
        }
    }

    public final LorvaViaCardPreAuthMode preAuthMode;
    public LorvaViaCardPreAuthListFragment listFragment;
    public LorvaViaCardPreAuthCardFragment cardFragment;
    public LorvaViaCardPreAuthSelectAmountFragment selectAmountFragment;

    public BitmapFragment bitmapFragment;

    /**
     * Keys under which onSaveInstanceState stores the cards array and hmcisBackstackId.
     */
    private static final String SAVED_CARDS_KEY = "LorvaViaCardPreAuthController.cards";
    private static final String SAVED_BACKSTACK_ID_KEY = "LorvaViaCardPreAuthController.hmcisBackstackId";

    public final CardAccount[] cards;
    public int hmcisBackstackId = -1; // user may navigate out of HMCIS screen while waiting for server data; need to store its backstack id to remove it later

    private static final String ARGUMENT_RPN = "LorvaViaCardPreAuthController.rpn";
    private static final String ARGUMENT_PREAUTH_MODE = "LorvaViaCardPreAuthController.preAuthMode";

    /**
     * The mode travels as its ordinal and is turned back into a mode with values() in the
     * constructor, so reordering the enum constants changes what stored arguments mean. For
     * example, LEAF_MODE is stored as 1.
     */
    public static Bundle createArguments(String rpn, LorvaViaCardPreAuthMode preAuthMode) {
        Bundle args = new Bundle();
        if (rpn != null) {
            args.putString(ARGUMENT_RPN, rpn);
        }
        args.putInt(ARGUMENT_PREAUTH_MODE, preAuthMode.ordinal());
        return args;
    }

    public LorvaViaCardPreAuthController(Bundle savedState, LorvaViaActivity activity, int containerId, Bundle args) {
        super(savedState, activity, containerId, args);
        logger.debug("LorvaViaCardPreAuthController<>");

        // The bitmap fragment is retained and found again by tag. One instance and its bitmaps
        // therefore outlive configuration changes and are shared with the list and card fragments.
        FragmentManager fm = getFragmentManager();
        bitmapFragment = (BitmapFragment) fm.findFragmentByTag("bitmap");
        if (bitmapFragment == null) {
            bitmapFragment = new BitmapFragment();
            bitmapFragment.setRetainInstance(true);
            fm.beginTransaction().add(bitmapFragment, "bitmap").commit();
        }

        // Falls back to FULL_MODE when the argument is missing.
        preAuthMode = LorvaViaCardPreAuthMode.values()[args.getInt(ARGUMENT_PREAUTH_MODE, LorvaViaCardPreAuthMode.FULL_MODE.ordinal())];
        if (savedState == null) {
            // noinspection ConstantConditions
            cards = getModel().getAccounts();
            String rpn = args.getString(ARGUMENT_RPN, null);
            showInitialScreen(rpn, preAuthMode);
            getTwsToolbar().getTitleView().setVisibility(View.VISIBLE);
            hmcisBackstackId = -1;
        } else {
            // getParcelableArray returns a Parcelable[], so the items are copied into a
            // CardAccount[] from the creator to fill the typed final field.
            Parcelable[] savedCards = savedState.getParcelableArray(SAVED_CARDS_KEY);
            //noinspection ConstantConditions
            cards = CardAccount.CREATOR.newArray(savedCards.length);
            System.arraycopy(savedCards, 0, cards, 0, savedCards.length);

            hmcisBackstackId = savedState.getInt(SAVED_BACKSTACK_ID_KEY, -1);

            // The FragmentManager recreates these fragments but not the listeners and data set on
            // them, so each fragment found by tag is wired up again.
            listFragment = (LorvaViaCardPreAuthListFragment) fm.findFragmentByTag("list");
            if (listFragment != null) {
                setupListFragment();
            }
            cardFragment = (LorvaViaCardPreAuthCardFragment) fm.findFragmentByTag("card");
            if (cardFragment != null) {
                setupCardFragment(cardFragment);
            }
            selectAmountFragment = (LorvaViaCardPreAuthSelectAmountFragment) fm.findFragmentByTag("select_amount");
            if (selectAmountFragment != null) {
                selectAmountFragment.setOnLorvaViaCardPreAuthSelectAmountFragmentListener(this);
            }
        }
    }

    @Override
    public void onPinResult(int requestCode, int backstackId, String pin) {
        // 5: PIN requested for the how-much-can-I-spend check
        if (requestCode == 5) {
            // A false showProgress() ends the request here, with only a warning logged. Otherwise
            // the PIN screen's back stack id is kept so that onSpendResult or onBackPressed2 can
            // later pop it.
            if (showProgress()) {
                hmcisBackstackId = backstackId;
                hidePinFragment();
                getModel().startSpendCheck(getStatus().getId(), pin);
            } else {
                logger.warning("LorvaViaCardPreAuthController.onRequestPinResult() for HowMuchCanISpend (Balance) ignored - progressFragment exist. fast clicks?");
            }
        } else {
            super.onPinResult(requestCode, backstackId, pin);
        }
    }

    @Override
    public void onCardClicked(CardAccount card, View cardImageView) {
        setSelectedAccount(card);

        // The new fragment gets the list image's transition name so the move transition animates
        // between the two images. The transaction goes on the back stack, so Back returns to the
        // list.
        cardFragment = LorvaViaCardPreAuthCardFragment.createFragment(ViewCompat.getTransitionName(cardImageView));
        setupCardFragment(cardFragment);

        cardFragment.setSharedElementEnterTransition(TransitionInflater.from(getActivity2()).inflateTransition(android.R.transition.move));
        cardFragment.setEnterTransition(new Slide());
        FragmentManager fm = getFragmentManager();
        fm.beginTransaction().addSharedElement(cardImageView, ViewCompat.getTransitionName(cardImageView)).
                setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).
                replace(getContainerId(), cardFragment, "card").addToBackStack(null).commit();
    }

    @Override
    public void onCheckClicked2() {
        // Uses request code 5, which onPinResult routes to the spend check.
        requestPin(5, true, R.string.LORVAVIA_DEBITCARD_HMCIS, R.string.SUBMIT, true, null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The array holds the same card objects whose enabled flags onDisableEnableResult updates,
        // so those flags survive recreation.
        outState.putParcelableArray(SAVED_CARDS_KEY, cards);
        outState.putInt(SAVED_BACKSTACK_ID_KEY, hmcisBackstackId);
    }

    @Override
    public void onTransactionTypeClicked(int transactionId) {
        LorvaViaDdActivity.startDirectDebitActivity(getActivity2(), transactionId, preAuthMode.m_showInfo);
    }

    @Override
    public void onDisableToggled(boolean enabled) {
        // When the status is off and the request is on, the user is first asked to confirm through
        // an alert. That alert's positive button reaches setCardEnabled(true) in onClick2. The
        // opposite change goes straight to setCardEnabled(false), and an unchanged state does
        // nothing. The visibility check stops repeated toggles from stacking alerts.
        boolean currentState = getStatus().isEnabled();
        if (!currentState && enabled) {
            if (!isAlertDialogVisible()) {
                showAlertMessage(
                        AndroidResources.getString(R.string.LORVAVIA_DEBITCARD_DISABLE_CARD_),
                        AndroidResources.getString(R.string.LORVAVIA_DEBITCARD_DISABLING_CARD_WILL_DENY),
                        AndroidResources.getString(R.string.LORVAVIA_DEBITCARD_DISABLE_CARD),
                        AndroidResources.getString(R.string.CANCEL));
            }
        } else if (currentState && !enabled) {
            setCardEnabled(false);
        }
    }

    @Override
    public void onResumeInternal() {
        // Model callbacks are received only while resumed; onControllerPaused clears the listener.
        getModel().setListener(this);
    }

    @Override
    public void onCancel2(int requestCode, DialogInterface dialog) {
        // Cancelling or dismissing the alert re-renders the card from getStatus(), which puts the
        // switch back to the card's state.
        refreshCard();
    }

    @Override
    public void onMerchantUpdate(DebitCardMerchants.Result merchantUpdate) {
        // A null update is ignored. Otherwise the select-amount screen, if it exists, gets the
        // model's full merchant list rather than the update object.
        if (merchantUpdate == null) {
            return;
        }

        if (selectAmountFragment != null) {
            selectAmountFragment.setMerchants(getModel().getMerchants());
        }
    }

    @Override
    public String getHmcisTitleKey() {
        return MerchantController.imKey;
    }

    @Override
    public void onControllerPaused() {
        getModel().setListener(null);
    }

    @Override
    public void onDismiss2(int dialogId, DialogInterface dialog) {
        refreshCard();
    }

    @Override
    public void onPositiveButtonClicked(int backstackId) {
        // 13 is the alert id onSpendResult passes to handleError, so confirming that error leaves
        // the screen through a Back press.
        if (backstackId == 13) {
            getActivity2().onBackPressed();
        } else {
            super.onPositiveButtonClicked(backstackId);
        }
    }

    @Override
    public void onClick2(int which, DialogInterface dialogInterface, int requestCode) {
        // Positive confirms the prompt raised in onDisableToggled; negative restores the switch by
        // re-rendering the card.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                setCardEnabled(true);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                refreshCard();
                break;
            default:
                logger.err("non supported: " + which);
                break;
        }
    }

    @Override
    public String formatSuccessMessage(long serverTimeMillis) {
        // formatDuration gets the time left until serverTimeMillis, for example 3600000 ms for a
        // moment one hour ahead. If it returns null, the absolute date and time in the default
        // locale pattern are used instead.
        String duration = DateTimeUtils.formatDuration(serverTimeMillis - System.currentTimeMillis());
        return duration != null ?
                AndroidResources.getFormattedString(R.string.LORVAVIA_DEBITCARD_PREAUTHORIZE_SUCCESS_PERIOD, duration) :
                AndroidResources.getFormattedString(R.string.LORVAVIA_DEBITCARD_PREAUTHORIZE_SUCCESS_DATE, new SimpleDateFormat().format(new Date(serverTimeMillis)));
    }

    @Override
    public void onAmountSelected(Merchant merchant, int amount, String description) {
        // The policy's result is always shown on the fragment. Only the EMPTY message, compared by
        // identity, counts as valid and leads to building payment details and requesting a PIN
        // with code 1.
        ErrorText validity = getModel().getPolicy().validateAmount(amount);
        selectAmountFragment.setAmountValidity(validity);

        if (validity == LorvaViaMessage.EMPTY) {
            setPaymentDetails(new PaymentDetails(PaymentType.ONLINE));
            // A null merchant leaves the tertiary value null. The amount is stored as its decimal
            // string, so 250 becomes "250".
            getPaymentDetails().setTertiaryValue(merchant != null ? merchant.getName() : null);
            getPaymentDetails().setPrimaryValue(Integer.toString(amount));
            getPaymentDetails().setSecondaryValue(description);

            requestPin(1, true, 0, R.string.LORVAVIA_DEBITCARD_PRE_AUTHORIZATION_AMOUNT, R.string.LORVAVIA_DEBITCARD_AUTHORIZE, true, null);
        }
    }

    @Override
    public void onDisableEnableResult(int backstackId) {
        super.onDisableEnableResult(backstackId);

        // Finds the local card whose id equals getStatus().getId() and copies the new enabled flag
        // onto it, so the list and saved state match. If no card matches, a warning is logged and
        // the list is notified with null.
        String updatedPrn = getStatus().getId();
        CardAccount updatedAccount = null;
        for (CardAccount ca : cards) {
            if (ca.getId().equals(updatedPrn)) {
                updatedAccount = ca;
                ca.setEnabled(getStatus().isEnabled());
                break;
            }
        }
        if (updatedAccount == null) {
            logger.warning("Disable/Enable debit card result arrived from server, but related card not found locally (prn: " + updatedPrn);
        }
        if (listFragment != null) {
            listFragment.notifyCardItemChange(updatedAccount);
        }
        cardFragment.setCard(getStatus());

        // A negative id means there is no entry to pop; otherwise that entry and every entry above
        // it are removed.
        if (backstackId >= 0) {
            getFragmentManager().popBackStack(backstackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public final void showInitialScreen(String prn, LorvaViaCardPreAuthMode preAuthMode) {
        CardAccount cardToLoad = null;
        // A card opens directly when the rpn argument matches a card id. It also opens directly
        // when none of direct debit, check deposit or check history is both allowed and enabled by
        // the mode, and there is exactly one card. For example, with no features and two cards the
        // list is shown. Check history is gated by the deposit-check permission.
        if (prn != null) {
            for (CardAccount ca : cards) {
                if (prn.equals(ca.getId())) {
                    cardToLoad = ca;
                    break;
                }
            }
        }

        if (cardToLoad == null) {
            // If additional features are not supported - skip list and display 'card':
            LorvaViaPlatformAccessor devAccessor = new LorvaViaPlatformAccessor(AppPlatformHolder.getApplicationHolder().getApplication());
            boolean hasDirectDebit = Control.getInstance().getAllowedFeatures().isDirectDebitAllowed(LorvaViaModel.isDebugLogging(), devAccessor) && preAuthMode.hasDirectDebit();
            boolean hasCheckDeposit = Control.getInstance().getAllowedFeatures().isDepositCheckAllowed(LorvaViaModel.isDebugLogging(), devAccessor) && preAuthMode.hasCheckDeposit();
            boolean hasCheckHistory = Control.getInstance().getAllowedFeatures().isDepositCheckAllowed(LorvaViaModel.isDebugLogging(), devAccessor) && preAuthMode.hasCheckHistory();
            if (!(hasDirectDebit || hasCheckDeposit || hasCheckHistory) && cards.length == 1) {
                cardToLoad = cards[0];
            }
        }

        if (cardToLoad != null) {
            setSelectedAccount(cardToLoad);

            // Added without a back stack entry, so this first screen sits at the bottom of the
            // controller's stack.
            cardFragment = LorvaViaCardPreAuthCardFragment.createFragment();
            setupCardFragment(cardFragment);
            getFragmentManager().beginTransaction().add(getContainerId(), cardFragment, "card").commit();
        } else {
            LorvaViaPlatformAccessor developerAccessor = new LorvaViaPlatformAccessor(AppPlatformHolder.getApplicationHolder().getApplication());
            boolean hasDirectDebit = Control.getInstance().getAllowedFeatures().isDirectDebitAllowed(LorvaViaModel.isDebugLogging(), developerAccessor) && preAuthMode.hasDirectDebit();
            boolean hasCheckDeposit = Control.getInstance().getAllowedFeatures().isDepositCheckAllowed(LorvaViaModel.isDebugLogging(), developerAccessor) && preAuthMode.hasCheckDeposit();
            boolean hasCheckHistory = Control.getInstance().getAllowedFeatures().isDepositCheckAllowed(LorvaViaModel.isDebugLogging(), developerAccessor) && preAuthMode.hasCheckHistory();
            // The banking title needs direct debit or check deposit; check history alone keeps the
            // plain debit cards title.
            int titleResId = hasDirectDebit || hasCheckDeposit ? R.string.LORVAVIA_DEBITCARD_BANKING_TITLE : R.string.DEBIT_CARDS;
            showCardList(hasDirectDebit, hasCheckDeposit, hasCheckHistory, titleResId);
            getFragmentManager().beginTransaction().add(getContainerId(), listFragment, "list").commit();
        }
    }

    @Override
    public void onPreAuthorizeClicked() {
        // The select-amount fragment is created before the merchant request, so onMerchantUpdate
        // finds selectAmountFragment set and can fill it.
        showSelectAmountScreen();
        hidePinFragment();
        getModel().updateMerchants();
    }

    public final void showCardList(boolean hasDirectDebit, boolean hasCheckDeposit, boolean hasCheckHistory, int titleResId) {
        listFragment = LorvaViaCardPreAuthListFragment.createFragment(hasDirectDebit, hasCheckDeposit, hasCheckHistory, titleResId);
        setupListFragment();
    }

    public final void showSelectAmount() {
        // The header is the PRN label, a colon and getStatus()'s masked number.
        selectAmountFragment = LorvaViaCardPreAuthSelectAmountFragment.createFragment(AndroidResources.getString(R.string.PRN) + ": " + getStatus().getMaskedNumber());
        selectAmountFragment.setOnLorvaViaCardPreAuthSelectAmountFragmentListener(this);
    }

    @Override
    public MerchantController createModel() {
        return getStyle().getMerchantModel(getTransactionId());
    }

    /**
     * Sets up the fragment before it is shown. The card passed here is drawn once the fragment's
     * view exists.
     */
    public final void setupCardFragment(LorvaViaCardPreAuthCardFragment fragment) {
        fragment.setOnLorvaViaCardPreAuthCardFragmentListener(this);
        fragment.setBitmapFragment(bitmapFragment);
        fragment.setCard(getStatus());
    }

    public final void setupListFragment() {
        listFragment.setCards(cards);
        listFragment.setBitmapFragment(bitmapFragment);
        listFragment.setOnLorvaViaCardPreAuthListListener(this);
    }

    public final void showSelectAmountScreen() {
        showSelectAmount();
        // Uses the same "select_amount" string that the constructor looks up by tag and
        // onBackPressed2 pops from the back stack.
        replaceFragment(selectAmountFragment, "select_amount", true, "select_amount");
    }

    public final void refreshCard() {
        cardFragment.setCard(getStatus());
    }

    @Override
    public void onSpendResult(SpendCheckAction.SpendCheckResult spendResult) {
        if (spendResult == null) {
            return;
        }
        dismissProgress();
        if (spendResult.hasError()) {
            // On error, the id from handleError is kept only when no PIN-screen id is stored yet.
            // The earlier, lower entry then stays the one to pop inclusively, which also removes
            // the error above it.
            int backstackId = handleError(spendResult.getError(), 13, true);
            if (hmcisBackstackId < 0) {
                hmcisBackstackId = backstackId;
            }
        } else {
            // On success, the stored entry and everything above it are popped and the id is
            // cleared before the result goes to the card fragment.
            if (hmcisBackstackId >= 0) {
                getFragmentManager().popBackStack(hmcisBackstackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                hmcisBackstackId = -1;
            }
            cardFragment.onHowMuchCanISpendResult(spendResult);
        }
    }

    @Override
    public void onDepositCheckClicked() {
        LorvaViaCheckActivity.startDepositCheckActivity(getActivity2());
    }

    @Override
    public LorvaViaFragmentController.BackPressedResult onBackPressed2() {
        LorvaViaFragmentController.BackPressedResult result = super.onBackPressed2();

        // Runs only when the base controller did not handle Back. For alert 11 the select-amount
        // entry is popped. For 13, the stored HMCIS entry is popped if there is one; otherwise the
        // result lets Back proceed.
        if (!result.m_handled) {
            // handle child-controller-specific stuff:
            int alertId = getAlertId();
            switch (alertId) {
                case 11:
                    getFragmentManager().popBackStack("select_amount", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    result = LorvaViaFragmentController.BackPressedResult.HANDLED_AND_NOTBACK;   // handled
                    break;
                case 13:
                    if (hmcisBackstackId >= 0) {
                        getFragmentManager().popBackStack(hmcisBackstackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        hmcisBackstackId = -1;
                        result = LorvaViaFragmentController.BackPressedResult.HANDLED_AND_NOTBACK;
                    } else {
                        result = LorvaViaFragmentController.BackPressedResult.HANDLED_AND_BACK;
                    }
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    @Override
    public int getReceivedMessageResId() {
        return R.string.LORVAVIA_DEBITCARD_PRE_AUTHORIZATION_RECEIVED;
    }
}
