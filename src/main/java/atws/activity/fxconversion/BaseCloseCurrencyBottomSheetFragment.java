/*
 * Shows a bottom sheet that previews and then submits orders closing one or more currency
 * balances, switching between warning, loading and preview panes by a display mode. The static
 * entry points build an argument bundle holding comma-separated symbols, the order origin and
 * optional manual order and cancel times, then show the Impact or the standard subclass from
 * inside the RoRwSwitchLogic.startIfLoggedIn callback. Accounts that support manual order time get
 * the time dialog instead. The fragment reads its arguments lazily and creates, or reuses from a
 * parent, an FxConversionSubscription keyed by the symbols string. The callbacks
 * showInitialWarning, updateFromPreviewResponse and onOrderSubmittedResponse post their view work
 * to the handler, and subclasses supply the layouts and the warning text.
 */
package atws.activity.fxconversion;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import atws.activity.base.BaseActivity;
import atws.activity.base.BaseActivityDelegate;
import atws.activity.base.FragmentLogic;
import atws.activity.orders.CashBalanceManualCancelTimeDialog;
import atws.app.R;
import atws.impact.converter.ImpactCloseCurrencyBottomSheetFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.ui.TwsBottomSheetDialogFragment;
import atws.shared.util.BaseUIUtil;

import control.AllowedFeatures;
import control.Control;
import control.LinksManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import orders.OrderTypeToken;

import utils.CommonUtils2;
import utils.PrivacyModeSnackbar;

import app.links.Link;
import app.links.LinksListener;
import app.resources.AndroidResources;
import flags.CurrencyFlagUtils;
import account.AllocationAccount;

public abstract class BaseCloseCurrencyBottomSheetFragment extends TwsBottomSheetDialogFragment implements BaseActivityDelegate {
    /**
     * Tag passed to show(), so the sheet can be found again in the fragment manager under this
     * name.
     */
    public static final String CLOSE_CURRENCY_BOTTOM_SHEET_TAG = "closeCurrencyBottomSheet";
    /**
     * Splits the symbols argument, so "USD,EUR" becomes [USD, EUR]; no trimming is done, so "USD,
     * EUR" keeps the leading space in " EUR".
     */
    public static final String SYMBOLS_SEPARATOR = ",";
    private static final String MANUAL_CANCEL_TIME_TAG = "manualCancelTime";

    /**
     * Set by initWarningContainer; setScreenState makes it visible only in SHOW_WARNING.
     */
    public View m_warningContainer;

    private FragmentLogic m_logic;
    private View m_content;
    private View m_loadingContainer;
    private View m_submitContainer;
    private TextView m_estimatedTotal;
    private TextView m_estimatedCommission2;
    private TextView m_estimatedTotal2;
    private View m_commissionRatesButton;
    /**
     * Filled from the arguments by reinit and nulled in onDestroy; initIfNeeded re-reads the
     * arguments whenever it is null.
     */
    public List<String> m_currenciesToClose;
    private String m_orderOrigin;
    private FxConversionSubscription m_subscription;
    /**
     * Built once from the raw symbols argument by subscriptionKey and cleared in onDestroy.
     */
    private BaseSubscription.SubscriptionKey m_subscriptionKey;
    /**
     * Created with the constructing thread's looper; every callback that touches views posts its
     * work here.
     */
    private Handler m_handler = new Handler();
    private ViewGroup m_currencyRows;
    private TextView m_orderType;
    private TextView m_routing;
    /**
     * Both times are 0 when the argument is absent, because Bundle.getLong defaults to 0.
     */
    private long m_manualOrderTime;
    private long m_manualOrderCancelTime;
    private TextView m_estimatedCommission;
    /**
     * Links returned for the commission-rates key; the button opens the resolved URL of the first
     * one.
     */
    private List<Link> m_linkData;

    /**
     * Opens the manual cancel time dialog for the current account, handing it the symbols and
     * origin; the bottom sheet itself is not shown from here.
     */
    public static void showManualOrderTimeDialogIfNeeded(FragmentManager fm, String symbolsString, String orderOrigin) {
        CashBalanceManualCancelTimeDialog dialog = new CashBalanceManualCancelTimeDialog();
        dialog.setCashBalanceCloseInitialArguments(Control.getInstance().getAccount(), symbolsString, orderOrigin);
        dialog.show(fm, MANUAL_CANCEL_TIME_TAG);
    }

    /**
     * Ignores activities that are not FragmentActivity. Accounts supporting manual order time are
     * routed through the time dialog, while all others open the sheet straight away with null
     * order and cancel times.
     */
    public static void openCloseCurrencyBottomSheet(final Activity activity, String symbolsString, String orderOrigin) {
        if (!(activity instanceof FragmentActivity)) {
            return;
        }

        FragmentManager supportFragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        if (AllocationAccount.supportsManualOrderTime(Control.getInstance().getAccount())) {
            showManualOrderTimeDialogIfNeeded(supportFragmentManager, symbolsString, orderOrigin);
        } else {
            openCloseCurrencyBottomSheet(activity, supportFragmentManager, symbolsString, orderOrigin, null, null);
        }
    }

    /**
     * For example, "USD,EUR" gives [USD, EUR], while a null or empty string gives an empty list.
     * The result of Arrays.asList is fixed-size.
     */
    private static List<String> parseSymbols(String symbolsString) {
        if (CommonUtils2.isNotEmpty(symbolsString)) {
            return Arrays.asList(symbolsString.split(SYMBOLS_SEPARATOR));
        }
        return Collections.emptyList();
    }

    private void initLoadingContainer() {
        m_loadingContainer = m_content.findViewById(R.id.loading_container);
    }

    /**
     * Needs m_content to be inflated already; it caches the preview views that
     * updateFromPreviewResponse fills in later.
     */
    private void initSubmitContainer() {
        m_submitContainer = m_content.findViewById(R.id.submit_container);

        m_currencyRows = m_submitContainer.findViewById(R.id.currency_rows);
        m_orderType = m_submitContainer.findViewById(R.id.order_type_value);
        m_routing = m_submitContainer.findViewById(R.id.routing_value);
        m_estimatedCommission = m_submitContainer.findViewById(R.id.estimated_commission_value);
        m_estimatedCommission2 = m_submitContainer.findViewById(R.id.estimated_commission_value_2);
        m_estimatedTotal = m_submitContainer.findViewById(R.id.estimated_total_value);
        m_estimatedTotal2 = m_submitContainer.findViewById(R.id.estimated_total_value_2);

        m_submitContainer.findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching to PLACE_ORDER right after submitting shows the loading pane, and it
                // also stops a late preview update from bringing the preview back (see the
                // PLACE_ORDER check in updateFromPreviewResponse).
                getSubscription().submitOrderWithAlternatePrice();
                setScreenState(ScreenDisplayMode.PLACE_ORDER);
            }
        });
        m_commissionRatesButton = m_submitContainer.findViewById(R.id.commission_rates_btn);
        // The commission-rates button gets its listener and visibility only once the link arrives
        // asynchronously.
        requestCommissionRatesLinkIfNeeded();
    }

    /**
     * Reads the four argument values; missing strings come back as null and missing longs as 0. It
     * is called from attachAsDelegateToParent and, when needed, from initIfNeeded.
     */
    private void reinit() {
        Bundle arguments = getArguments();
        m_currenciesToClose = parseSymbols(arguments.getString("atws.activity.close.currency.symbols"));
        m_manualOrderTime = arguments.getLong("atws.close.currency.order.time.extra");
        m_manualOrderCancelTime = arguments.getLong("atws.close.currency.order.cancel.time.extra");
        m_orderOrigin = arguments.getString("atws.act.contractdetails.orderOrigin");
    }

    /**
     * The listener may be called off the UI thread, so the view changes go through runOnUiThread.
     * If the key has no links, or the fragment is no longer attached to an activity, the button is
     * left untouched.
     */
    private void requestCommissionRatesLinkIfNeeded() {
        LinksManager.getInstance().requestLinks("fx_commission_rates_url", new LinksListener() {
            @Override
            public void report(String msg) {
                CommonUtils2.logErrorMessage("Failed to get fx_commission_rates_url");
            }

            @Override
            public void onLinks(Map<String, List<Link>> linkInfo) {
                m_linkData = linkInfo.get("fx_commission_rates_url");
                if (m_linkData != null) {
                    final FragmentActivity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                m_commissionRatesButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        BaseUIUtil.openUrl(m_linkData.get(0).getResolvedUrl());
                                    }
                                });
                                m_commissionRatesButton.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Stores the mode in the subscription first, so a subscription reused by a later fragment
     * instance still knows the current mode. Each mode shows one container: warning for
     * SHOW_WARNING, submit for SHOW_PREVIEW, and loading for the other four modes.
     */
    private void setScreenState(ScreenDisplayMode state) {
        getSubscription().setDisplayMode(state);
        switch (state) {
            case SHOW_WARNING:
                m_loadingContainer.setVisibility(View.GONE);
                m_submitContainer.setVisibility(View.GONE);
                // The subclass refreshes the warning text before the container becomes visible.
                updateWarningMessage();
                m_warningContainer.setVisibility(View.VISIBLE);
                break;
            case LOAD_PREVIEW:
            case LOAD_BASE_CURRENCY:
            case PLACE_ORDER:
            case NULL:
                m_warningContainer.setVisibility(View.GONE);
                m_submitContainer.setVisibility(View.GONE);
                m_loadingContainer.setVisibility(View.VISIBLE);
                break;
            case SHOW_PREVIEW:
                m_warningContainer.setVisibility(View.GONE);
                m_loadingContainer.setVisibility(View.GONE);
                m_submitContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The order and cancel times are put in only when they are non-null, so reinit reads 0 for
     * them otherwise. The sheet is shown with ctx's fragment manager when ctx is a
     * FragmentActivity, and with fm otherwise.
     */
    public static void openCloseCurrencyBottomSheet(final Activity activity, final FragmentManager fm, final String symbolsString, final String orderOrigin, final Long orderTime, final Long cancelTime) {
        if (!(activity instanceof FragmentActivity)) {
            return;
        }

        RoRwSwitchLogic.startIfLoggedIn(activity, ctx -> {
            final Bundle arguments = new Bundle();
            arguments.putString("atws.activity.close.currency.symbols", symbolsString);
            arguments.putString("atws.act.contractdetails.orderOrigin", orderOrigin);

            if (orderTime != null) {
                arguments.putLong("atws.close.currency.order.time.extra", orderTime);
            }
            if (cancelTime != null) {
                arguments.putLong("atws.close.currency.order.cancel.time.extra", cancelTime);
            }

            BaseCloseCurrencyBottomSheetFragment generateFragment;
            // The Impact feature flag chooses the Impact subclass; otherwise the standard one is
            // used.
            if (AllowedFeatures.isImpact()) {
                generateFragment = new ImpactCloseCurrencyBottomSheetFragment();
            } else {
                generateFragment = new CloseCurrencyBottomSheetFragment();
            }
            generateFragment.setArguments(arguments);
            generateFragment.show((ctx instanceof FragmentActivity) ? ((FragmentActivity) ctx).getSupportFragmentManager() : fm, CLOSE_CURRENCY_BOTTOM_SHEET_TAG);
        });
    }

    /**
     * Joins with ", ", so [USD, EUR] becomes "USD, EUR" and an empty list becomes "".
     */
    public static String symbolsToDisplay(List<String> currencies) {
        StringBuilder displayString = new StringBuilder();

        for (int i = 0; i < currencies.size(); i++) {
            displayString.append(currencies.get(i));

            if (i < currencies.size() - 1) {
                displayString.append(", ");
            }
        }

        return displayString.toString();
    }

    /**
     * Calls reinit first, so the key and parameters come from the current arguments. If the parent
     * already holds a delegate with the same key, that delegate is adopted, and the loop keeps the
     * last match. Otherwise a new subscription is created and registered with the parent.
     */
    @Override
    public void attachAsDelegateToParent(BaseSubscription parentSubscription) {
        reinit();

        BaseSubscription.SubscriptionKey childKey = subscriptionKey();
        BaseSubscription existingChild = null;
        for (BaseSubscription child : (List<BaseSubscription>) parentSubscription.getDelegates()) {
            if (child.getKey().equals(childKey)) {
                existingChild = child;
            }
        }

        if (existingChild == null) {
            FxConversionSubscription newChild = getSubscription();
            if (newChild != null) {
                parentSubscription.addDelegate(newChild);
            }
        } else {
            setSubscription((FxConversionSubscription) existingChild);
        }
    }

    /**
     * Looks views up inside the inflated content. Before onCreateViewGuarded has run, it logs with
     * a stack trace and returns null.
     */
    @Override
    public View findViewById(int resId) {
        if (m_content != null) {
            return m_content.findViewById(resId);
        } else {
            CommonUtils2.logErrorWithCause("Can not find view by id, m_content==null on " + this, new Exception("TRACE"));
        }
        return null;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    /**
     * The key is the base class name, a colon and the symbols, for example
     * "atws.activity.fxconversion.BaseCloseCurrencyBottomSheetFragment:USD,EUR". Every subclass
     * therefore gets the same key for the same symbols string.
     */
    public BaseSubscription.SubscriptionKey generateSubscriptionKey(String symbolsString) {
        return new BaseSubscription.SubscriptionKey(BaseCloseCurrencyBottomSheetFragment.class.getName() + ":" + symbolsString);
    }

    public void hideDoNotShowAgainViewIfNeeded(View warningContainer) {
        // The container is visible only while the allowed-features check reports disabled.
        BaseUIUtil.setVisible(warningContainer, !Control.getInstance().getAllowedFeatures().isEnabled());
    }

    public void initWarningContainer() {
        m_warningContainer = m_content.findViewById(R.id.warning_container);
        BaseUIUtil.setLinkTextWithIcon(m_warningContainer.findViewById(R.id.learn_more_btn),
                "all_close_nominal_fx", R.string.CLOSE_CURRENCIES_FAQ_HEADER);
    }

    /**
     * Unlike getSubscription, this does not create anything, so it returns null until a
     * subscription has been set or created.
     */
    public BaseSubscription<?> locateSubscription() {
        return m_subscription;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FragmentLogic receives the pause, resume, stop, save-state and destroy-view calls
        // forwarded below.
        m_logic = new FragmentLogic(this);
    }

    /**
     * The order of steps matters. Inflate first, then make sure the arguments are read, then push
     * them into the subscription, which may have been reused from a parent. The containers are set
     * up last because setScreenState needs all three.
     */
    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_content = inflater.inflate(layoutResource(), container, false);
        initIfNeeded();

        getSubscription().setParameters(m_currenciesToClose, m_orderOrigin, m_manualOrderTime, m_manualOrderCancelTime);

        TextView title = m_content.findViewById(R.id.header);
        TextView subTitle = m_content.findViewById(R.id.header_2);
        String headerText;
        // A single symbol gets a header formatted with that symbol; two or more symbols, or none,
        // get the generic header. The title and subtitle both show this text.
        if (m_currenciesToClose.size() == 1) {
            headerText = AndroidResources.getFormattedString(R.string.CLOSE_CURRENCY_BALANCE_SPEC, m_currenciesToClose.get(0));
        } else {
            headerText = AndroidResources.getString(R.string.CLOSE_CURRENCY_BALANCES);
        }
        title.setText(headerText);
        subTitle.setText(headerText);

        initWarningContainer();
        initLoadingContainer();
        initSubmitContainer();
        return m_content;
    }

    /**
     * Drops the cached state; a later getSubscription rebuilds it from the arguments.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        m_currenciesToClose = null;
        m_subscriptionKey = null;
        m_subscription = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        m_logic.onFragmentDestroy();
    }

    /**
     * A non-empty message is logged and toasted as a failure. On success, a BaseActivity is
     * notified with the closed string followed by the symbols, for example "<CLOSED> USD, EUR",
     * and any other host gets a generic toast. The sheet is dismissed in every case, using the
     * state-loss variant because the post may run after the state is saved.
     */
    public void onOrderSubmittedResponse(String msgStr) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                // A non-empty message means the submit failed
                if (CommonUtils2.isNotEmpty(msgStr)) {
                    CommonUtils2.logErrorMessage(msgStr);
                    Toast.makeText(getContext(), msgStr, Toast.LENGTH_SHORT).show();
                } else {
                    final FragmentActivity activity = getActivity();
                    if (activity instanceof BaseActivity) {
                        StringBuilder orderSubmitMessage = new StringBuilder();
                        orderSubmitMessage.append(AndroidResources.getString(R.string.CLOSED));
                        orderSubmitMessage.append(" ");
                        // Uses the same ", " joining as symbolsToDisplay.
                        for (int i = 0; i < m_currenciesToClose.size(); i++) {
                            orderSubmitMessage.append(m_currenciesToClose.get(i));

                            if (i < m_currenciesToClose.size() - 1) {
                                orderSubmitMessage.append(", ");
                            }
                        }

                        ((BaseActivity) activity).notifyOrderSubmit(orderSubmitMessage.toString());
                    } else {
                        Toast.makeText(getContext(), R.string.ORDER_SUBMITTED, Toast.LENGTH_SHORT).show();
                    }
                }

                dismissAllowingStateLoss();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        m_logic.onFragmentPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The privacy snackbar check runs on every resume, before FragmentLogic is resumed.
        new PrivacyModeSnackbar().showOnFragment(this, m_content);
        m_logic.onFragmentResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        m_logic.onSaveState();
    }

    @Override
    public void onStop() {
        super.onStop();
        m_logic.onFragmentStop();
    }

    @Override
    public boolean onPrepareDialog(int dialogId, Dialog dialog, Bundle args) {
        // Always returns false, so this fragment prepares no dialog.
        return false;
    }

    // Privacy mode stays off when the order comes from closing cash balances
    @Override
    public boolean privacyMode() {
        // A null origin matches neither code and keeps the inherited privacy setting.
        boolean disablePrivacy = "clsacsh".equals(m_orderOrigin) ||
                "clspcsh".equals(m_orderOrigin);
        return super.privacyMode() && !disablePrivacy;
    }

    /**
     * Shows the loading pane before the request, so there is feedback until
     * updateFromPreviewResponse switches the pane.
     */
    public void requestPreview() {
        setScreenState(ScreenDisplayMode.LOAD_PREVIEW);
        getSubscription().loadPreview();
    }

    public void setSubscription(FxConversionSubscription subscription) {
        m_subscription = subscription;
    }

    /**
     * Posted to the handler so the visibility change runs on the handler's looper.
     */
    public void showInitialWarning() {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                setScreenState(ScreenDisplayMode.SHOW_WARNING);
            }
        });
    }

    /**
     * Reads the symbols straight from the arguments rather than from m_currenciesToClose, so it
     * works before reinit has run.
     */
    public BaseSubscription.SubscriptionKey subscriptionKey() {
        if (m_subscriptionKey == null) {
            m_subscriptionKey = generateSubscriptionKey(getArguments().getString("atws.activity.close.currency.symbols"));
        }
        return m_subscriptionKey;
    }

    /**
     * Does nothing once the fragment is detached. If the user is logged in and the preview is
     * non-null but invalid, it toasts a failure and dismisses. A valid preview is drawn unless an
     * order is already being placed. In every other case, such as a null preview or not being
     * logged in, the stored mode is re-applied.
     */
    public void updateFromPreviewResponse(final CloseCurrencyPreview preview, final boolean isLoggedIn) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded() && getActivity() != null) {
                    if (isLoggedIn && preview != null && !preview.isValid()) {
                        Toast.makeText(getContext(), R.string.CLOSE_CASH_PREVIEW_FAIL, Toast.LENGTH_LONG).show();
                        dismissAllowingStateLoss();
                    } else {
                        FxConversionSubscription subscription = getSubscription();
                        ScreenDisplayMode screenState = subscription.getDisplayMode();
                        // The PLACE_ORDER check keeps a late preview from hiding the loading pane
                        // after submit.
                        if (preview != null && preview.isValid() && !ScreenDisplayMode.PLACE_ORDER.equals(screenState)) {
                            setScreenState(ScreenDisplayMode.SHOW_PREVIEW);

                            // Old rows are cleared, so a repeated preview replaces them instead of
                            // appending.
                            m_currencyRows.removeAllViews();
                            LayoutInflater inf = getLayoutInflater();

                            for (CloseCurrencyPreview.PreviewContract contract : preview.getContracts()) {
                                View currencyRow = inf.inflate(currencyRowLayout(), m_currencyRows, false);

                                ((TextView) currencyRow.findViewById(R.id.currency_from)).setText(contract.getCurrencyFrom());
                                ((TextView) currencyRow.findViewById(R.id.amount_from)).setText(contract.getAmountFrom());
                                final ImageView fromFlag = currencyRow.findViewById(R.id.flag_from);
                                // Flags load asynchronously, keyed by the image view's hash code,
                                // and the bitmap is set on that view when ready.
                                CurrencyFlagUtils.getInstance().loadImage(contract.getFromFlag(), fromFlag.hashCode(), fromFlag::setImageBitmap);

                                ((TextView) currencyRow.findViewById(R.id.currency_to)).setText(contract.getCurrencyTo());
                                ((TextView) currencyRow.findViewById(R.id.amount_to)).setText(contract.getAmountTo());
                                final ImageView toFlag = currencyRow.findViewById(R.id.flag_to);
                                CurrencyFlagUtils.getInstance().loadImage(contract.getToFlag(), toFlag.hashCode(), toFlag::setImageBitmap);

                                // In right-to-left layouts the anchor's rotation is reset to 0.
                                if (BaseUIUtil.isRtl()) {
                                    View anchor = currencyRow.findViewById(R.id.anchor);
                                    anchor.setRotation(0);
                                }

                                m_currencyRows.addView(currencyRow);
                            }

                            // Maps the preview's order-type text to a token and shows that token's
                            // label.
                            OrderTypeToken orderTypeToken = OrderTypeToken.fromDisplayName(preview.getOrderType());
                            m_orderType.setText(orderTypeToken.getLabel());
                            m_routing.setText(preview.getRouting());
                            // The second element of each pair goes into the main field and the
                            // first into the _2 field, for both commission and total.
                            m_estimatedCommission.setText(BaseUIUtil.applyBidi(preview.getCommission().getValTwo()));
                            m_estimatedCommission2.setText(BaseUIUtil.applyBidi(preview.getCommission().getValOne()));
                            m_estimatedTotal.setText(BaseUIUtil.applyBidi(preview.getTotal().getValTwo()));
                            m_estimatedTotal2.setText(BaseUIUtil.applyBidi(preview.getTotal().getValOne()));
                        } else {
                            setScreenState(screenState);
                        }
                    }
                }
            }
        });
    }

    /**
     * Created on first use: initIfNeeded runs first so the constructor gets the argument values,
     * and the key comes from subscriptionKey.
     */
    @Override
    public FxConversionSubscription getSubscription() {
        if (m_subscription == null) {
            initIfNeeded();
            m_subscription = new FxConversionSubscription(subscriptionKey(), m_currenciesToClose, m_orderOrigin, m_manualOrderTime, m_manualOrderCancelTime);
        }
        return m_subscription;
    }

    private void initIfNeeded() {
        // Re-reads the arguments when either value is missing, for example after onDestroy or
        // before attachAsDelegateToParent.
        if (m_currenciesToClose == null || m_orderOrigin == null) {
            reinit();
        }
    }

    /**
     * Called by setScreenState just before the warning pane is shown.
     */
    public abstract void updateWarningMessage();

    public abstract int layoutResource();

    /**
     * Inflated once per preview contract into the currency rows container.
     */
    public abstract int currencyRowLayout();

    /**
     * Stored in the subscription through setScreenState and read back when a preview update does
     * not switch to SHOW_PREVIEW.
     */
    public static enum ScreenDisplayMode {
        NULL, LOAD_BASE_CURRENCY, SHOW_WARNING, LOAD_PREVIEW, SHOW_PREVIEW, PLACE_ORDER;

        public static boolean isNull(ScreenDisplayMode displayMode) {
            // A null mode is treated the same as NULL.
            return displayMode == null || displayMode == NULL;
        }
    }
}
