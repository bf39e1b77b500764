/*
 * Snapshot dialog for market data under a vendor rule. It reads the trading currency from the
 * extras, wires the subscribe button to subscribe(), and formats value pairs as "first x second".
 * In left-to-right layouts the currency symbol goes in front. In right-to-left layouts the two
 * sides swap order, drop the currency symbol and pass through applyBidi.
 */
package app.bottomsheet;

import utils.CommonUtils2;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.util.BaseUIUtil;

import app.resources.AndroidResources;
import common.StringUtil;

import control.Record;

import app.snapshot.SnapshotDialog;

public class VendorRuleMarketDataDialog extends SnapshotDialog {

    public final View bidAskSeparator;

    public final String currency;

    public VendorRuleMarketDataDialog(Activity activity, Bundle extra) {
        super(activity, extra);

        // Currency code used to look up the symbol placed before prices; it is null when the extra
        // is absent.
        currency = extra.getString("atws.order.rule.trading.currency");

        getSubscribeButtonText().setOnClickListener(this::onSubscribeClick);

        bidAskSeparator = getContentView().findViewById(R.id.bid_ask_separator);
    }

    private void onSubscribeClick(View view) {
        subscribe();
    }

    public static SnapshotDialog create(Activity activity, Bundle extra) {
        return new VendorRuleMarketDataDialog(activity, extra);
    }

    /**
     * Returns empty text unless isIncomplete is true. With symbol "$", contract "10.5" and order
     * "3", left-to-right gives "$10.5 x 3" and right-to-left gives "3 x 10.5". Null parts become
     * empty.
     */
    @Override
    public CharSequence formatPriceXSize(boolean isIncomplete, String contract, String order) {
        if (!isIncomplete) {
            return "";
        } else if (!BaseUIUtil.isRtl()) {
            return String.format("%s x %s", CommonUtils2.nullToEmpty(OrderUtils.getCurrencySymbol(currency)) + CommonUtils2
                    .nullToEmpty(contract), CommonUtils2.nullToEmpty(order));
        } else {
            return BaseUIUtil.applyBidi(String.format("%s x %s", CommonUtils2.nullToEmpty(order), CommonUtils2.nullToEmpty(contract)));
        }
    }

    /**
     * Mirrors formatPriceXSize, except the order value comes first and carries the currency
     * symbol.
     */
    @Override
    public CharSequence formatSizeXPrice(boolean isIncomplete, String contract, String order) {
        if (!isIncomplete) {
            return "";
        } else if (!BaseUIUtil.isRtl()) {
            return String.format("%s x %s", CommonUtils2.nullToEmpty(OrderUtils.getCurrencySymbol(currency)) + CommonUtils2
                    .nullToEmpty(order), CommonUtils2.nullToEmpty(contract));
        } else {
            return BaseUIUtil.applyBidi(String.format("%s x %s", CommonUtils2.nullToEmpty(contract), CommonUtils2.nullToEmpty(order)));
        }
    }

    @Override
    public View inflateView() {
        return getLayoutInflater().inflate(R.layout.impact_vendor_rule_market_data, null);
    }

    @Override
    public void onSectionsUpdated(boolean hasBidAsk, boolean isAtLeastOneComplete) {
        super.onSectionsUpdated(hasBidAsk, isAtLeastOneComplete);
        // The bid/ask separator is shown only when a bid/ask section exists.
        BaseUIUtil.setVisible(bidAskSeparator, hasBidAsk);
    }

    @Override
    public void symbolView(TextView view) {
        view.setText(AndroidResources.getFormattedString(R.string.IMPACT_SNAPSHOT_DIALOG_TITLE, BaseUIUtil.applyBidi(getRecord().getDisplayName())));
    }

    @Override
    public void bindSymbol(Record rec) {
        // Shows "bid x ask" with the currency symbol before the bid, or "ask x bid" through
        // applyBidi in right-to-left layouts. The text is empty when both sides are empty.
        String bid = rec.getBid();
        String ask = rec.getAsk();
        getLastPriceView().setText((!CommonUtils2.isNotEmpty(bid) && !CommonUtils2.isNotEmpty(ask)) ? "" : !BaseUIUtil.isRtl() ? String.format("%s x %s", CommonUtils2.nullToEmpty(OrderUtils.getCurrencySymbol(currency)) + CommonUtils2
                .nullToEmpty(bid), CommonUtils2.nullToEmpty(ask)) : BaseUIUtil.applyBidi(String.format("%s x %s", CommonUtils2.nullToEmpty(
                ask), CommonUtils2.nullToEmpty(bid))));
    }
}
