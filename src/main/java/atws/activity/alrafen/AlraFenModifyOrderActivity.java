/*
 * Runs the order modification screen. A ModifyOrderPresenter built from the launch intent drives
 * the UI. A subscription, reused when one is found or else created from the presenter's order
 * rules, is bound to the presenter at the end of onCreateGuarded. The toolbar and status bar take
 * blue shades when the order side is 'B' and red shades otherwise. Dialog creation, saved state
 * and transmits all go through the presenter, and transmits are gated by the base class lock.
 */
package atws.activity.alrafen;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.util.BaseUIUtil;

import app.platform.SubscriptionManager;
import app.alrafen.ModifyOrderPresenter;
import app.alrafen.OrderDialogHost;
import app.fenvenia.AlraFenModifyOrderSubscription;

import java.util.ArrayList;
import java.util.List;

import utils.PrivacyModeSnackbar;

public class AlraFenModifyOrderActivity extends BaseAlraFenActivity<AlraFenModifyOrderSubscription> implements OrderDialogHost, ConfigMenuHost {
    private ModifyOrderPresenter m_logic;
    private int m_statusBarColor;

    private AlraFenModifyOrderSubscription m_subscription;
    private int m_bgColor;

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setRootContainerType(ContainerType.COORDINATOR_LAYOUT);
        setContentView(R.layout.alrafen_modify_order);
        new PrivacyModeSnackbar().showOnActivity(this, findViewById(R.id.container));
        getTwsToolbar().getNavigationView().setOnClickListener(v -> onBackPressed());
        // The presenter has to exist first, because the subscription and the side-based colors
        // below read from it.
        m_logic = new ModifyOrderPresenter(
                this, getWindow().getDecorView(),
                getIntent()
        );

        m_subscription = (AlraFenModifyOrderSubscription) locateSubscription() != null
                ? (AlraFenModifyOrderSubscription) locateSubscription()
                : new AlraFenModifyOrderSubscription(
                createSubscriptionKey(),
                m_logic.getOrderRules()
        );

        // Side 'B' selects the blue attributes, and any other side value selects red. The light
        // shade goes to the toolbar and the dark one to the status bar.
        m_bgColor = BaseUIUtil.getThemeColor(this, m_logic.getOrderSide() == 'B' ? R.attr.buy_blue_10 : R.attr.common_red_10);
        m_statusBarColor = BaseUIUtil.getThemeColor(this, m_logic.getOrderSide() == 'B' ? R.attr.buy_blue_60 : R.attr.common_red_60);
        getTwsToolbar().setBackgroundColor(m_bgColor);
        tintStatusBar(m_statusBarColor, false);

        // Binding is done last, so the presenter receives the already resolved subscription.
        m_logic.bindController(m_subscription);
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        // Every instance returns this same fixed key rather than a per-instance one.
        return SubscriptionManager.alraFenKey;
    }

    @Override
    public BaseSubscription<?> getSubscription() {
        return m_subscription;
    }

    @Override
    public View contentView() {
        return getWindow().getDecorView();
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog d = m_logic.createDialog(id);
        // When the presenter returns null for an id, the base activity's dialog handling is used.
        return d == null ? super.onCreateDialog(id) : d;
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        m_logic.restoreState(outState);
    }

    @Override
    public int statusBarColor() {
        return m_statusBarColor;
    }

    @Override
    public void transmitImpl(final int orderId) {
        // The order id is ignored here; the presenter submits its current order. This is reached
        // through doTransmit, so repeats are skipped until the lock is cleared.
        m_logic.submitOrder();
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public List<PageConfigContext<?>> configItemsList() {
        List<PageConfigContext<?>> res = new ArrayList<>();
        res.add(new PageConfigContext<>(null, PageConfigContext.PageConfigType.FEEDBACK, null, null, true, "Feedback", null));
        return res;
    }
}
