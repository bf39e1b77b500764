/*
 * Hosts the close-all-positions screen: it builds the order panel inside the layout, wires the
 * cancel, confirm and cost-report buttons, and sends order requests through a subscription that is
 * either found again or created anew. Confirm goes through the RoRw switch logic, and its proxy
 * submits a pending order when the base handling does not take the intent. The cost-report button
 * asks for a preview only after a storage-permission call, and retries when permission is granted
 * while the request is still marked in progress. Panel state is loaded on resume, saved on pause
 * and released on stop.
 */
package atws.activity.closeallpositions;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import account.AllocationAccount;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.orders.TimeInForceListener;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.PermissionsManager;

import control.Control;

import app.order.ClOrderRequest;
import app.order.ContractSummary;
import app.order.OrderCostReport;
import app.platform.SubscriptionManager;
import app.resources.AndroidResources;
import dialog.CloseAllErrorDialog;
import app.closeall.CloseAllPositionsSubscription;
import app.closeall.InitialResponseListener;
import app.closeall.OrderCapPanel;

import utils.CommonUtils2;
import utils.PrivacyModeSnackbar;

import java.util.ArrayList;
import java.util.List;

public class CloseAllPositionsActivity extends BaseActivity<CloseAllPositionsSubscription<CloseAllPositionsActivity>> implements TimeInForceListener, InitialResponseListener, ConfigMenuHost {

    /**
     * Filled lazily by getSubscription and reused by every later call.
     */
    private CloseAllPositionsSubscription<CloseAllPositionsActivity> m_subscription;
    private OrderCapPanel m_logic;
    /**
     * Made visible in onCreateGuarded when the subscription already holds a cost report that has
     * one, and later toggled by processInitialResponse.
     */
    private View m_costReportButton;

    /**
     * Launches through RoRwSwitchLogic.startActivityWithResult rather than a plain startActivity,
     * passing null as the third argument.
     */
    public static void startActivity(BaseActivity activity) {
        Intent intent = new Intent(activity, CloseAllPositionsActivity.class);
        RoRwSwitchLogic.startActivityWithResult(activity, intent, null);
    }

    private class RoRwSwitchLogicProxy extends RoRwSwitchLogic {

        public RoRwSwitchLogicProxy(BaseActivity activity) {
            super(activity);
        }

        /**
         * Returns true in every case: if the base logic does not handle the intent itself, the
         * pending close order is submitted here, so a confirm ends either in the base handling or
         * in an order submission.
         */
        @Override
        public boolean handleRoRwUpgradeIntent(Activity activity, Intent intent) {
            if (super.handleRoRwUpgradeIntent(activity, intent)) {
                return true;
            }
            transmitOrderSubmitMessage();
            return true;
        }

        @Override
        public String getName() {
            return "CloseAllPositionsActivity.RoRwSwitchLogic";
        }
    }

    @Override
    public RoRwSwitchLogic createRoRwSwitchLogic() {
        return new RoRwSwitchLogicProxy(this);
    }

    /**
     * A null summary from the panel means nothing is sent. This path uses createFromOrder for the
     * cost-report preview, while transmitOrderSubmitMessage uses createPending for the actual
     * submission.
     */
    private void transmitIbkrCostReportMessage() {
        ContractSummary summary = m_logic.buildOrderRequest();
        if (summary != null) {
            getSubscription().startRequest(ClOrderRequest.createFromOrder(summary));
        }
    }

    private void transmitOrderSubmitMessage() {
        ContractSummary summary = m_logic.buildOrderRequest();
        if (summary != null) {
            getSubscription().startRequest(ClOrderRequest.createPending(summary));
        }
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.closeAllPositionsKey;
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        // Dialog 110 is returned ready-made by the subscription, and 113 is built by the
        // subscription from the args bundle; any other id falls through to the base class.
        if (id == 110) {
            return getSubscription().getDialog();
        } else if (id == 113) {
            return getSubscription().buildErrorDialog(this, args);
        }
        return super.onCreateDialog(id, args);
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // The error text is applied each time the dialog is prepared, not only when it is created,
        // so a reused dialog shows the latest message; a missing key gives an empty message.
        if (id == 113 && dialog instanceof CloseAllErrorDialog) {
            CloseAllErrorDialog errorDialog = (CloseAllErrorDialog) dialog;
            String message = args.getString("cap_error_message", "");
            errorDialog.setMessage(message);
        }
        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    public void onCreateGuarded(Bundle b) {
        setRootContainerType(ContainerType.COORDINATOR_LAYOUT);

        setContentView(R.layout.close_all_positions);

        View contentView = contentView();
        // One listener is shared by the toolbar navigation and the cancel button, so both behave
        // like Back.
        View.OnClickListener onClickListener = v -> onBackPressed();

        TwsToolbar twsToolbar = getTwsToolbar();
        if (twsToolbar != null) {
            twsToolbar.setTitleText(AndroidResources.getString(R.string.CLOSE_POSITIONS));
            twsToolbar.getNavigationView().setOnClickListener(onClickListener);
            twsToolbar.setBackgroundColor(BaseUIUtil.getThemeColorForView(contentView, R.attr.common_red_100));
            twsToolbar.highlightNotification(true);
        }
        tintStatusBar(BaseUIUtil.getThemeColorForView(contentView, R.attr.common_red_statusbar), false);

        contentView.findViewById(R.id.cap_cancel).setOnClickListener(onClickListener);
        // Confirm does not submit directly: it starts the RoRw upgrade, and the order is then sent
        // from the proxy's handleRoRwUpgradeIntent.
        contentView.findViewById(R.id.cap_confirm).setOnClickListener(v -> roRwSwitchLogic().sendRoRwUpgrade(null));
        m_costReportButton = contentView.findViewById(R.id.cap_cost_impact);
        m_costReportButton.setOnClickListener(v -> requestOrderPreviewWithIbkrEuCostReport());

        // On recreation, these two values come back from the keys written in
        // onSaveInstanceStateGuarded; on a fresh start both are null and go into the panel as
        // null.
        String ta = b != null ? b.getString("atws.cap.order.time.extra") : null;
        String cta = b != null ? b.getString("atws.cap.order.cancel.time.extra") : null;
        m_logic = new OrderCapPanel(this, (ViewGroup) contentView.findViewById(R.id.container), ta, cta);

        // A report the subscription already holds shows the button at once, without waiting for
        // processInitialResponse.
        OrderCostReport report = getSubscription().getCostReport();
        if (report != null && report.getHasCostReport()) {
            m_costReportButton.setVisibility(View.VISIBLE);
        }

        if (b == null && AllocationAccount.isAccountTypeAllocation(Control.getInstance().getAccount())) {
            // new instance of the activity is created, not after restore half destroyed
            showDialog(163);
        }

        new PrivacyModeSnackbar().showOnActivity(this, m_costReportButton);
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_close_all_positions;
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle b) {
        super.onSaveInstanceStateGuarded(b);
        // These are the same two keys that onCreateGuarded reads back into the panel constructor.
        b.putString("atws.cap.order.time.extra", m_logic.getSellLimitNoneValue());
        b.putString("atws.cap.order.cancel.time.extra", m_logic.getSellLimitValue());
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // m_logic stays null until onCreateGuarded reaches the panel construction, so each
        // lifecycle hook checks it first.
        if (m_logic != null) {
            m_logic.loadState();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (m_logic != null) {
            m_logic.saveState();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (m_logic != null) {
            m_logic.releaseControls();
        }
    }

    @Override
    public void onStoragePermissionsChanged(boolean granted) {
        // Retries only when permission was granted and a request is still in progress, which is
        // the state requestOrderPreviewWithIbkrEuCostReport leaves when the permission call
        // returned true. Posting runs the retry after the current callback returns.
        if (granted && getSubscription().getInProgress()) {
            BaseTwsPlatform.post(this::requestOrderPreviewWithIbkrEuCostReport);
        }
    }

    @Override
    public void processInitialResponse(OrderCostReport report) {
        BaseUIUtil.setVisible(m_costReportButton, report.getHasCostReport());
    }

    public void requestOrderPreviewWithIbkrEuCostReport() {
        CloseAllPositionsSubscription<CloseAllPositionsActivity> sub = getSubscription();
        // The in-progress flag is set first. If the permission call returns false, the flag is
        // cleared and the report request is sent right away; otherwise the flag stays set so
        // onStoragePermissionsChanged can resend once access is granted.
        sub.setInProgress(true);
        if (!PermissionsManager.requestStoragePermissions(activity())) {
            sub.setInProgress(false);
            transmitIbkrCostReportMessage();
        } else {
            CommonUtils2.logErrorMessage("CloseAllPositionsActivity.requestOrderPreviewWithIbkrEuCostReport: no external storage permission");
        }
    }

    @Override
    public CloseAllPositionsSubscription<CloseAllPositionsActivity> getSubscription() {
        // A subscription already registered is reused if locateSubscription finds one; otherwise a
        // new one is created with the close-all key. Either way the result is cached in
        // m_subscription.
        if (m_subscription == null) {
            m_subscription = (CloseAllPositionsSubscription<CloseAllPositionsActivity>) locateSubscription();
        }
        if (m_subscription == null) {
            m_subscription = new CloseAllPositionsSubscription<>(createSubscriptionKey());
        }
        return m_subscription;
    }

    @Override
    public List<PageConfigContext<?>> configItemsList() {
        List<PageConfigContext<?>> result = new ArrayList<>();
        // The config menu holds a single feedback entry.
        result.add(new PageConfigContext<>(null, PageConfigContext.PageConfigType.FEEDBACK, null, null, true, "Feedback", null));
        return result;
    }
}
