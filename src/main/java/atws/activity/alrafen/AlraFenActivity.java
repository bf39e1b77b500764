/*
 * Hosts the book trader table screen. On create it reuses a subscription found by
 * locateSubscription, or builds a StandaloneAlraFenSubscription from the intent's conid-exchange
 * extra, then hands it to an AlraFenView that owns the table. The subscription calls bindTable and
 * unbindTable as it attaches to and detaches from an activity instance, so the adapter is
 * refreshed or cleared without recreating the subscription. Search, orders and recentering
 * requests from the toolbar or the view are forwarded to the AlraFenView. The page configuration
 * menu offers a symbol transactions action and a feedback entry.
 */
package atws.activity.alrafen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.selectcontract.RedirectTarget;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.SelectContractIntents;

import app.contract3.SecType;
import app.resources.AndroidResources;
import app.alrafen.AlraFenView;
import app.alrafen.OrderScreenHost;
import app.fenvenia.AlraFenSubscription;

import java.util.ArrayList;
import java.util.List;

import utils.PrivacyModeSnackbar;

/**
 * Full book trader screen. Its subscription can outlive the activity and rebinds the table through
 * StandaloneAlraFenSubscription.
 */
public class AlraFenActivity extends BaseActivity<AlraFenSubscription<AlraFenActivity>> implements OrderScreenHost, ConfigMenuHost {

    /**
     * Created in onCreateGuarded once the subscription is resolved. bindTable, unbindTable and the
     * host callbacks all dereference it, so they rely on creation having already run.
     */
    private AlraFenView m_logic;
    private AlraFenSubscription m_subscription;

    private void inlineSearch() {
        // Detaches the subscription from this activity before the search screen opens.
        m_subscription.unbind();
        // The search is built from six fixed security type codes, a null third argument, the basic
        // types joined into one code string, and BOOK_TRADER as the redirect target.
        Intent intent = SelectContractIntents.createRedirectSearchIntent(
                this,
                new String[]{
                        SecType.INDEX.toString(),
                        SecType.BAG.toString(),
                        SecType.BOND.toString(),
                        SecType.BILL.toString(),
                        SecType.FIXED.toString(),
                        SecType.FUND.toString()
                },
                null,
                SecType.joinCodes(SecType.getBasicTypes()),
                RedirectTarget.BOOK_TRADER
        );
        startActivity(intent);
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean allowSmsToLorvaViaAds() {
        return false;
    }

    @Override
    public View.OnClickListener getSearchClickListener() {
        return v -> inlineSearch();
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_alrafen;
    }

    @Override
    public BaseSubscription<?> getSubscription() {
        return m_subscription;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {

        setRootContainerType(ContainerType.COORDINATOR_LAYOUT);
        setContentView(R.layout.alrafen_levels_new);
        TwsToolbar twsToolbar = getTwsToolbar();
        twsToolbar.getNavigationView().setOnClickListener(v -> onBackPressed());
        TextView title = twsToolbar.getTitleView().findViewById(R.id.title);
        title.setText(getTitle());

        // A subscription left by an earlier instance is reused so that it keeps its state. A new
        // one, keyed by createSubscriptionKey and the conid-exchange extra, is made only when none
        // is found.
        AlraFenSubscription<AlraFenActivity> restoredSubscription = (AlraFenSubscription<AlraFenActivity>) locateSubscription();
        m_subscription = restoredSubscription == null
                ? new StandaloneAlraFenSubscription(createSubscriptionKey(), getIntent().getStringExtra("atws.activity.conidExchange"))
                : restoredSubscription;
        // The view is built last because its constructor takes the resolved subscription.
        m_logic = new AlraFenView(this, getWindow().getDecorView(), getLayoutInflater(), m_subscription);

        atws.shared.util.BaseUIUtil.updateVisibilityText((TextView) findViewById(R.id.watermark_text));
        new PrivacyModeSnackbar().showOnActivity(this, findViewById(R.id.panel_buttons));
    }

    @Override
    public void startActivityRWMode(Intent intent) {
        roRwSwitchLogic().startRoRwSwitch(intent);
    }

    @Override
    public void openJaltaVio() {
        m_logic.openOrdersPage();
    }

    @Override
    public void recenterTable(int currentRow) {
        m_logic.scrollToRow(currentRow);
    }

    @Override
    public List<PageConfigContext<?>> configItemsList() {
        List<PageConfigContext<?>> res = new ArrayList<>();

        String secType = atws.shared.util.BaseUIUtil.getSecurityFromIntent(getIntent());
        // A missing security becomes an empty string, so applyBidi and the formatted menu label
        // always receive a value.
        secType = secType == null ? "" : secType;
        CharSequence security = atws.shared.util.BaseUIUtil.applyBidi(secType);
        res.add(new PageConfigContext<>(
                        AndroidResources.getFormattedString(R.string.SYMBOL_TRANSACTIONS, security.toString()),
                PageConfigContext.PageConfigType.ACTION,
                () -> {
            // If the action fires while m_logic is still unset, it does nothing and the dialog
            // stays open.
            if (m_logic != null) {
                m_logic.openOrdersPage();
                dismissPageConfigurationDialog();
            }
        }, null,
                "SymbolTransactions",
                R.drawable.tws_toolbar_orders));
        res.add(new PageConfigContext<>(null, PageConfigContext.PageConfigType.FEEDBACK, null, null, true, "Feedback", null));
        return res;
    }

    /**
     * As a static nested class it holds no implicit reference to an activity. This lets it outlive
     * one instance and attach to the next through the bind callbacks below.
     */
    public static class StandaloneAlraFenSubscription extends AlraFenSubscription<AlraFenActivity> {

        public StandaloneAlraFenSubscription(SubscriptionKey key, String dispatcherKey) {
            super(key, dispatcherKey);
        }

        @Override
        public void onActivityDestroyed(AlraFenActivity activity) {
            super.onActivityDestroyed(activity);
            // After the base destroy handling, it also calls resetAlraFen.
            resetAlraFen();
        }

        @Override
        public OrderScreenHost getScreen() {
            // The activity currently bound to this subscription serves as the order screen host.
            return activity();
        }

        @Override
        public void onUnbindActivity(AlraFenActivity activity) {
            super.onUnbindActivity(activity);
            // Runs after the base unbind and empties the outgoing activity's table adapter.
            activity.unbindTable();
        }

        @Override
        public void beforeBind(AlraFenActivity activity) {
            super.beforeBind(activity);
            // After the base beforeBind work, the incoming activity's table adapter is refreshed.
            activity.bindTable();
        }

        @Override
        public String loggerName() {
            return "StandaloneAlraFenSubscription";
        }
    }

    public void unbindTable() {
        m_logic.clearAdapter();
    }

    public void bindTable() {
        m_logic.refreshAdapter();
    }

}
