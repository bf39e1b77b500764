/*
 * Runs the tax optimizer web app with an account chooser above the web view. It also applies a
 * back-press policy driven by the close-session dialog state held in the subscription. The
 * subscription's account comes from the arguments' allocation id, or else from the current or
 * first intraday account. accountChoicerMode chooses between a dropdown, a read-only label or
 * nothing. The chooser starts disabled, and the web processor re-enables it 1500 ms after the web
 * app reports ready without a conid; that same runnable resets the dialog state to INITIAL. The
 * visibility flags survive recreation through the saved instance state.
 */
package atws.activity.melneno.restapiwebapp.taxlot;

import account.AllocationAccount;
import account.AllocationDataHolder;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.base.PageMode;
import atws.activity.melneno.IAccountChooserContextProvider;
import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.WebDrivenSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.activity.melneno.restapiwebapp.WebAppProcessor;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.ui.component.AccountChoicerHolder;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.ui.component.FormattedTextView;
import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.WebHtmlUtil;
import atws.shared.web.WebRequestParams;

import utils.CommonUtils2;
import control.AllowedFeatures;
import control.Control;

import java.util.List;

import utils.PrivacyModeSnackbar;

import melneno.WebAppType;

public class TaxOptimizerWebAppFragment extends RestWebAppFragment<TaxOptimizerWebAppSubscription>
        implements IAccountChooserContextProvider, ConfigMenuHost {

    /**
     * This holder is created lazily by setAccountChooser and stays null until then, which is why
     * the lifecycle methods check it first.
     */
    private AccountChoicerHolder m_accountChooserAdapter;
    private ViewGroup m_accountChooserContainer;
    /**
     * Both visibility flags come from accountChoicerMode on first creation and from saved state
     * afterwards. After recreation, the saved values win over the current mode.
     */
    private boolean m_accountChoicerViewVisible;
    private boolean m_accountLabelVisible;
    private static final String ACCOUNT_CHOICER_VIEW_VISIBLE_KEY = "account_choicer_visible";
    private static final String ACCOUNT_LABEL_VISIBLE_KEY = "account_label_visible";

    /**
     * This counts consecutive back presses while the dialog state is REQUESTED. Any press in
     * another state resets it to 0.
     */
    private int m_suppressedBacksCount = 0;

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }

    @Override
    public TaxOptimizerWebAppSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, WebRequestParams data) {
        final AllocationAccount account = currentAccount();
        // The account is resolved only once, when the subscription is created, and it may be null
        // if no account matched.
        return new TaxOptimizerWebAppSubscription(key, data, account, accountChoicerMode() == AccountChoicerMode.DROPDOWN);
    }

    /**
     * The account is chosen in this order: the allocation id from the arguments, looked up by id
     * or name; then the current account, if it is of allocation type; then the first account
     * returned for flag 2L; and otherwise null.
     */
    private AllocationAccount currentAccount() {
        final WebRequestParams webAppUrlData = WebHtmlUtil.getWebAppUrlData(getArguments());
        String acctAllocId = webAppUrlData != null ? webAppUrlData.getAccountAllocationId() : null;
        AllocationAccount acc = null;
        // A missing or empty allocation id takes the fallback chain.
        if (CommonUtils2.isEmptyText(acctAllocId)) {
            final AllocationAccount currentAccount = Control.getInstance().getAccount();
            if (currentAccount != null && currentAccount.isAccountAllocationType()) {
                acc = currentAccount;
            } else {
                final List<AllocationAccount> intraday = AllocationDataHolder.getAccountsByFlags(2L);
                // An empty list gives null here instead of throwing.
                final AllocationAccount intradayAcc = intraday.size() > 0 ? intraday.get(0) : null;
                if (intradayAcc != null) {
                    acc = intradayAcc;
                }
            }
        } else {
            // An explicit id that matches nothing yields null, and no fallback is tried.
            acc = AllocationDataHolder.findAccountByIdOrName(acctAllocId);
        }
        return acc;
    }


    @Override
    public int getWebDrivenLayout() {
        return R.layout.web_driven_layout_with_acc_chooser;
    }

    @Override
    public String loggerName() {
        return "TaxOptimizerWebAppFragment";
    }

    @Override
    public AccountChoicerMode accountChoicerMode() {
        final WebRequestParams webAppUrlData = WebHtmlUtil.getWebAppUrlData(getArguments());
        boolean isSingleExecution = webAppUrlData != null && CommonUtils2.isNotEmpty(webAppUrlData.getTradeExecId());
        // When allocations are not displayed, the mode is HIDE regardless of the arguments. With
        // allocations displayed, tradeExecId "123" gives LABEL, while a missing id gives DROPDOWN.
        if (Control.getInstance().isAllocationDisplayed()) {
            return isSingleExecution ? AccountChoicerMode.LABEL : AccountChoicerMode.DROPDOWN;
        }
        return AccountChoicerMode.HIDE;
    }

    @Override
    public boolean configItemsPresent() {
        return AllowedFeatures.isNotWhiteLabelOrCesRating();
    }


    /**
     * The processor posts this runnable, which enables the chooser view and resets the dialog
     * state. Each step is skipped if the view does not exist yet or the subscription is of another
     * type.
     */
    private final Runnable m_enableAccountChoicer = () -> {
        final View accountChoicerView = getAccountChoicerView();
        if (accountChoicerView != null) {
            accountChoicerView.setEnabled(true);
        }
        BaseSubscription subscription = getSubscription();
        if (subscription instanceof TaxOptimizerWebAppSubscription) {
            ((TaxOptimizerWebAppSubscription) subscription).setCloseSessionDialogState(TaxOptimizerWebAppSubscription.CloseSessionDialogState.INITIAL);
        }
    };

    @Override
    public PageMode backPressActionForLoadedWebApp() {
        final TaxOptimizerWebAppSubscription subscription = subscription();
        final TaxOptimizerWebAppSubscription.CloseSessionDialogState state = subscription.getCloseSessionDialogState();
        // Resetting here means only an unbroken run of REQUESTED presses counts toward a
        // notification.
        if (state != TaxOptimizerWebAppSubscription.CloseSessionDialogState.REQUESTED) {
            m_suppressedBacksCount = 0;
        }
        switch (state) {
            case INITIAL:
                return PageMode.ALTERNATE;
            case EXIT_ALLOWED:
                return PageMode.NONE;
            case REQUESTED:
                // back presses are swallowed while the close-session dialog is pending; every third one notifies the subscription
                m_suppressedBacksCount++;
                if (m_suppressedBacksCount > 2) {
                    subscription.onBackPressesSuppressed();
                    // After the reset, the next notification needs three more suppressed presses,
                    // for example presses 4, 5 and 6.
                    m_suppressedBacksCount = 0;
                }
                return PageMode.STANDARD;
        }
        return PageMode.NONE;
    }

    @Override
    public WebAppProcessor createWebDrivenWebAppProcessor() {
        // The processor receives the fragment's own runnable instance, so removeCallbacks can
        // cancel a pending enable that was posted earlier.
        return new TaxOptimizerWebProcessor(this, m_enableAccountChoicer);
    }

    public static class TaxOptimizerWebProcessor extends WebAppProcessor {

        /**
         * The handler uses the main looper, so the runnable touches views on the UI thread.
         */
        public final Handler handler = new Handler(Looper.getMainLooper());
        public final Runnable enableAccountChoicer;

        public TaxOptimizerWebProcessor(WebDrivenHost contextProvider, Runnable enableAccountChoicer) {
            super(contextProvider);
            this.enableAccountChoicer = enableAccountChoicer;
        }

        @Override
        public void onWebappReady(Integer conid) {
            // Any pending enable is cancelled first, so repeated ready callbacks restart the 1500
            // ms delay instead of stacking posts. If the web app reports a conid, nothing is
            // re-posted and the chooser keeps its current enabled state.
            handler.removeCallbacks(enableAccountChoicer);
            if (conid == null) {
                // enable the account chooser shortly after the web app is ready
                handler.postDelayed(enableAccountChoicer, 1500L);
            }
            super.onWebappReady(conid);
        }

        @Override
        public String toDisplayUrl(String value) {
            // With no host or no subscription, this returns the literal "undefined" instead of a
            // processed URL.
            if (contextProvider != null) {
                WebDrivenSubscription s = contextProvider.subscription();
                if (s != null) {
                    return s.processUrl(value);
                }
            }
            return "undefined";
        }

        @Override
        public String getLogName() {
            return "TaxOptimizerWebAppFragment.WebProcessor";
        }
    }

    @Override
    public AccountChoicerView getAccountChoicerView() {
        // This is null until setAccountChooser has built the holder.
        return m_accountChooserAdapter != null ? m_accountChooserAdapter.getAccountChoicer() : null;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateViewGuarded(inflater, container, savedInstanceState);

        // A null saved state means first creation, so the flags are derived from the mode;
        // otherwise they are restored.
        if (savedInstanceState == null) {
            final AccountChoicerMode mode = accountChoicerMode();
            m_accountChoicerViewVisible = mode == AccountChoicerMode.DROPDOWN;
            m_accountLabelVisible = mode == AccountChoicerMode.LABEL;
        } else {
            m_accountChoicerViewVisible = savedInstanceState.getBoolean(ACCOUNT_CHOICER_VIEW_VISIBLE_KEY);
            m_accountLabelVisible = savedInstanceState.getBoolean(ACCOUNT_LABEL_VISIBLE_KEY);
        }

        // The chooser is built and shown only when the base class reports that the container
        // should be visible.
        if (accountChoicerContainerVisible()) {
            setAccountChooser(v);
            showAccountChooserInGUI(true);
        }

        return v;
    }

    public void setAccountChooser(View v) {
        // This builds the chooser only once, and only after a web view exists. Otherwise it does
        // nothing, and the container field stays unset.
        if (m_accountChooserAdapter == null && webView() != null) {
            m_accountChooserContainer = (ViewGroup) v.findViewById(R.id.account_selector_container);
            m_accountChooserAdapter = AccountChoicerHolder.createWithTrailing(getContext(), R.layout.account_selector_general, true, true, null, true);

            AccountChoicerView acv = m_accountChooserAdapter.getAccountChoicer();

            if (acv != null) {
                // The list is limited by the same 2L flag that currentAccount uses for its
                // intraday fallback.
                acv.showAllocations(2L);
                acv.changeAccount(false);
                // The chooser stays disabled until m_enableAccountChoicer runs.
                acv.setEnabled(false);
                acv.respectPrivacyMode(false);
                // In LABEL mode the dropdown is hidden, but the shared container can still show
                // the label.
                acv.setVisibility(m_accountChoicerViewVisible ? View.VISIBLE : View.GONE);

                final View holder = m_accountChooserAdapter.getView();

                BaseUIUtil.setVisible(BaseUIUtil.findTextView(holder, R.id.watermark_text), showWaterMark());

                FormattedTextView accountLabel = (FormattedTextView) holder.findViewById(R.id.acc_label);
                if (m_accountLabelVisible) {
                    // The label shows the subscription's account alias, or empty text when that
                    // account is null. If the subscription is of another type, the label is shown
                    // without text being set.
                    final BaseSubscription s = getSubscription();
                    if (s instanceof TaxOptimizerWebAppSubscription) {
                        final AllocationAccount account = ((TaxOptimizerWebAppSubscription)s).getAccount();
                        accountLabel.initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL);
                        accountLabel.setText(account != null ? account.getDisplayAlias() : "");
                    }
                }
                BaseUIUtil.setVisible(accountLabel, m_accountLabelVisible);
                // The outer chooser container is shown when either the dropdown or the label is
                // visible.
                BaseUIUtil.setVisible(holder.findViewById(R.id.account_chooser_container), m_accountChoicerViewVisible || m_accountLabelVisible);

                // The holder is attached only after all of its views have been configured.
                m_accountChooserAdapter.attachTo(m_accountChooserContainer);
            } else {
                logger().err(".setAccountChooser account chooser can't be initialized");
            }
        }
    }

    @Override
    public void showAccountChooserInGUI(boolean show) {
        if (activity() != null) {
            // Even when show is true, the container stays hidden if the base check says it should
            // not be visible.
            BaseUIUtil.setVisible(m_accountChooserContainer, show && accountChoicerContainerVisible());
        } else {
            logger().err(".showAccountChooserInGUI can't hide/show account chooser. Activity destroyed");
        }
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();
        if (m_accountChooserAdapter != null) {
            m_accountChooserAdapter.pause();
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        if (m_accountChooserAdapter != null) {
            final AccountChoicerView acv = getAccountChoicerView();
            if (acv != null) {
                // On every resume, the chooser's adapter is refreshed if the chooser exists.
                acv.updateAdapter();
            }
        }
        // A new privacy mode snackbar is created on each resume and anchored to the web app
        // container.
        final PrivacyModeSnackbar sb = new PrivacyModeSnackbar();
        sb.showOnFragment(this, contentView().findViewById(R.id.web_app_container));
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        // The flags are saved so that onCreateViewGuarded restores the same dropdown and label
        // visibility after recreation.
        outState.putBoolean(ACCOUNT_CHOICER_VIEW_VISIBLE_KEY, m_accountChoicerViewVisible);
        outState.putBoolean(ACCOUNT_LABEL_VISIBLE_KEY, m_accountLabelVisible);
        super.onSaveInstanceGuarded(outState);
    }

}
