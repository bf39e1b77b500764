/*
 * Base screen for one trade's details, with subclasses supplying the layout, the presenter and the
 * drawing of the trade. onCreateGuarded reuses a presenter found for this screen's subscription
 * key or creates one from the execution id and time in the intent, and records whether the trade
 * is a liquidation. Trade data arrives through onTradeDetails, which drops null trades and updates
 * that come while paused or destroyed. For liquidation trades, onLqtClicked opens the explanation
 * dialog and may ask the presenter for an explanation, whose outcome reaches that dialog via
 * onCqeSucceeded or onCqeFailed.
 */
package atws.activity.trades;

import utils.CommonUtils2;
import android.app.Dialog;
import android.os.Bundle;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.table.TableAdapter;
import atws.shared.util.BaseUIUtil;

import app.platform.SubscriptionManager;
import app.remote.CqeManager;
import app.remote.CqeServiceResponse;
import app.dialog.CqeDialog;
import app.trades.TradeDetailsPresenter;
import app.clarification.ClarificationCache;
import app.resources.AndroidResources;
import common.StringHelper;

import control.Record;

import crypto.BelreLiaOrigin;

import trade.Trade;

import orders.OrderStatusSubscription;

import utils.LinkUtils;

import java.util.List;

public abstract class BaseTradeDetailsActivity<T extends TradeDetailsPresenter<?>> extends BaseActivity<T> {

    /**
     * Set in onCreateGuarded; dialog creation and explanation requests depend on it.
     */
    private T m_tradeSubscription;
    private boolean m_liquidationTrade;
    /**
     * Null until the explanation dialog is first built, so the explanation callbacks do nothing
     * before then.
     */
    private CqeDialog m_cqeDialog;


    /**
     * Adds a tooltip row only when the trade has a non-empty product category whose clarification
     * the cache has resolved for the position origin. Dismissing removes the row from the
     * adapter's live list; either way the adapter is refreshed.
     */
    public void addBelreLiaRow(final Trade trade, TableAdapter<TradeDetailsAdapter.DetailItem> tableAdapter, List<TradeDetailsAdapter.DetailItem> items) {
        final String productCategory = trade.getProductCategory();
        if (StringHelper.isNotEmpty(productCategory) && ClarificationCache.getInstance().isResolved(productCategory, BelreLiaOrigin.POSITION)) {
            TradeDetailsAdapter.TooltipDetailItem clarificationItem = new TradeDetailsAdapter.TooltipDetailItem(productCategory);
            clarificationItem.setTooltipInfo(dismissed -> {
                if (dismissed) {
                    tableAdapter.getItems().remove(clarificationItem);
                }
                tableAdapter.notifyDataSetChanged();
            });
            items.add(clarificationItem);
        }
    }

    public abstract int contentViewId();

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.tradeDetailsKey;
    }

    public abstract T createSubscription(String tradeId, String tradeTime);

    public CharSequence formatCashWithCurrency(String cash, String currencyName) {
        // Cash equal to the localized N/A text is returned as is; anything else is formatted with
        // the currency and wrapped for bidi display.
        return CommonUtils2.equalStrings(cash, AndroidResources.getString(R.string.N_A)) ? cash : BaseUIUtil.applyBidi(LinkUtils.formatAmount(currencyName, cash));
    }

    @Override
    public T getSubscription() {
        return m_tradeSubscription;
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    public abstract void onOrderStatusUpdate(OrderStatusSubscription orderStatusSubscription, boolean success);

    public void onCqeFailed() {
        if (m_cqeDialog != null) {
            m_cqeDialog.showPlainMessage();
        }
    }

    public void onCqeSucceeded(CqeServiceResponse response) {
        if (m_cqeDialog != null) {
            m_cqeDialog.setResponse(response);
        }
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle savedInstanceState) {
        // 178 is the liquidation trade explanation dialog
        if (id == 178) {
            // The dismiss action removes the dialog by id, so the next showDialog builds a fresh
            // one with the presenter's current result instead of reusing the old instance.
            m_cqeDialog = CqeDialog.create(this, AndroidResources.getString(R.string.LIQUIDATION_TRADE_DEFAULT_EXPLANATION), m_tradeSubscription.getCqeResult(), () -> removeDialog(id));
            m_cqeDialog.setTitle(R.string.TRADE_LIQUIDATION_MESSAGE);
            return m_cqeDialog;
        }
        return super.onCreateDialog(id, savedInstanceState);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        TradeDetailsPresenter<?> existingSubscription = (TradeDetailsPresenter<?>) locateSubscription();
        m_liquidationTrade = getIntent().getBooleanExtra("atws.trade.liquidation", false);
        String execId = getIntent().getStringExtra("atws.trade.execId");
        String execTime = getIntent().getStringExtra("atws.trade.time");
        // The intent's ids are used only when no presenter is found.
        m_tradeSubscription = existingSubscription == null ? createSubscription(execId, execTime) : (T) existingSubscription;
        setContentView(contentViewId());
        TwsToolbar toolbar = getTwsToolbar();
        if (toolbar != null) {
            // The toolbar can be absent; when present, its navigation button finishes the
            // activity.
            toolbar.getNavigationView().setOnClickListener(view -> finish());
        }
    }

    public void onLqtClicked() {
        // Shown first because showDialog creates the dialog right away, so m_cqeDialog exists when
        // the request or the plain-message fallback updates it.
        showDialog(178);
        if (CqeManager.getInstance().isServiceFetchable("explain_liquidation_trades")) {
            m_tradeSubscription.requestCqe(BaseTradeDetailsActivity.this);
        } else if (m_cqeDialog != null) {
            m_cqeDialog.showPlainMessage();
        }
    }

    public void onTradeDetails(Trade trade) {
        if (trade == null || isPausedOrDestroyed()) {
            return;
        }
        onTradeDetailsUi(trade, m_liquidationTrade);
    }

    public abstract void onTradeDetailsUi(Trade trade, boolean isLiquidationTrade);

    public abstract void updateFromRecord(Record record);

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }
}
