/*
 * Shows a market data snapshot for one contract, identified by a conidEx string. The snapshot
 * covers last price and size, change, bid and ask, the lists of exchanges, and three pairs of left
 * and right values. openDialog packs the conidEx, legs and BBO exchange into a Bundle and asks the
 * activity to show dialog 122; the constructor reads them back, binds every view and fetches a
 * quote record from Control. onCreate either subscribes or reattaches the listener. The listener
 * moves each record change to the UI thread, where it stores the record and refreshes the views.
 * cancel stops the snapshot and removes dialog 122.
 */
package app.snapshot;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.shared.app.ActivityDialog;
import atws.shared.util.BaseUIUtil;

import app.contract3.ComboContract;

import control.Control;
import control.MarketDataAvailability;
import control.Record;
import control.RecordListener;

import app.ids.LayoutIds;
import app.ids.StringIds;
import app.ids.ViewIds;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.resources.AndroidResources;

import utils.CommonUtils2;
import utils.StringUtils;

import utils.DateFormats;

public class SnapshotDialog extends ActivityDialog {

    /**
     * These labels are resolved once, when the class is initialized, and every dialog instance
     * shares the same strings.
     */
    public static final String lastExchangesLabel = AndroidResources.getString(StringIds.last_exchanges_title);
    public static final String bidExchangesLabel = AndroidResources.getString(StringIds.bid_exchanges_title);
    public static final String askExchangesLabel = AndroidResources.getString(StringIds.ask_exchanges_title);
    public static final String leftValueLabel = AndroidResources.getString(StringIds.left_value_title);
    public static final String rightValueLabel = AndroidResources.getString(StringIds.right_value_title);
    public static final String highLeftValueLabel = AndroidResources.getString(StringIds.high_left_value_title);
    public static final String lowLeftValueLabel = AndroidResources.getString(StringIds.low_left_value_title);
    public static final String highRightValueLabel = AndroidResources.getString(StringIds.high_right_value_title);
    public static final String lowRightValueLabel = AndroidResources.getString(StringIds.low_right_value_title);
    /**
     * This is a format string that receives one argument, the time already formatted by
     * formatSnapshotTime's SimpleDateFormat.
     */
    public static final String snapshotTimeFormat = AndroidResources.getString(StringIds.snapshot_time_format);
    public static final String activeButtonText = AndroidResources.getString(StringIds.subscribe_button_active);
    public static final String inactiveButtonText = AndroidResources.getString(StringIds.subscribe_button_inactive);

    /**
     * It must be non-empty (the constructor enforces this); it keys the quote record, the
     * subscription, the listener reattachment and stopSnapshot.
     */
    public final String m_conidEx;
    public final Record m_quoteRecord;
    /**
     * It stays null until the first listener callback, so the exchange click handlers pass null
     * exchanges until then.
     */
    public Record m_currentRecord;

    /**
     * A listener shared by subscribe and onCreate's reattach path, so both deliver updates through
     * the same refresh code.
     */
    public final RecordListener m_snapshotListener = new RecordListener() {
        @Override
        public void onRecordChanged(final Record r) {
            // Views may only be changed on the UI thread, so the refresh is posted to the activity
            // rather than run on the calling thread.
            m_activity.runOnUiThread(() -> updateInternal(r));
        }

        private void updateInternal(Record r) {
            // Stored so the exchange-row click handlers can open the latest exchanges; before the
            // first update they have none to show.
            m_currentRecord = r;

            // Keep the BBO exchange of the latest record when it is known
            final String bboExch = r.getBboExchange();
            // An empty value leaves the earlier exchange in place, including the one read from the
            // bundle, so the exchange dialogs still get something to highlight.
            if (StringUtils.isNotEmpty(bboExch)) {
                m_bboExch = bboExch;
            }
            // The button state and timestamp are refreshed from the same record as the prices, so
            // they never describe different updates.
            updateStatus(r);

            bindSymbol(r);

            m_changeView.setText(r.getChange());
            m_changeView.setTextColor(BaseUIUtil.getSignColor(r.getChange(), getContext()));
            m_changePercentView.setText(r.getChangePercent());
            m_changePercentView.setTextColor(BaseUIUtil.getSignColor(r.getChangePercent(), getContext()));

            // This view is null when the layout has no last-exchanges row, which the constructor
            // allows.
            if (m_lastExchangesView != null) {
                m_lastExchangesView.setText(StringUtils.nullToEmpty(r.getLastNbbo()));
            }

            updateExchanges(r);

            m_leftValueView.setText(r.getLeftValue());
            m_rightValueView.setText(r.getRightValue());
            m_highLeftValueView.setText(r.getHighLeftValue());
            m_highRightValueView.setText(r.getHighRightValue());
            m_lowLeftValueView.setText(r.getLowLeftValue());
            m_lowRightValueView.setText(r.getLowRightValue());
        }
    };
    public final TextView m_timestampView;
    public final TextView m_lastPriceView;
    public final TextView m_lastSizeView;
    public final TextView m_lastExchangeView;
    public final TextView m_changeView;
    public final TextView m_changePercentView;
    public final TextView m_bidSizeXPriceView;
    public final TextView m_askPriceXSizeView;
    public final View m_bidAskRow;
    public final TextView m_lastExchangesView;
    public final View m_bidExchangesRow;
    public final TextView m_bidExchangesView;
    public final View m_askExchangesRow;
    public final TextView m_askExchangesView;
    public final TextView m_leftValueView;
    public final TextView m_rightValueView;
    public final TextView m_highLeftValueView;
    public final TextView m_highRightValueView;
    public final TextView m_lowLeftValueView;
    public final TextView m_lowRightValueView;
    public final TextView m_subscribeButtonText;
    public final Activity m_activity;
    public final ViewGroup m_subscribeButton;
    /**
     * It starts as the bundle's BBO exchange, which may be null, and the listener replaces it with
     * each non-empty value.
     */
    public String m_bboExch;

    public static SnapshotDialog create(Activity activity, Bundle arg) {
        return new SnapshotDialog(activity, arg);
    }

    public SnapshotDialog(Activity activity, Bundle arguments) {
        super(activity);
        m_activity = activity;
        // The activity is stored before this check, but an exception here still aborts
        // construction.
        if (arguments == null) {
            throw new IllegalArgumentException("Cannot create SnapshotDialog with missing bundle");
        }
        m_conidEx = arguments.getString("atws.activity.conidExchange");
        if (StringUtils.isEmptyText(m_conidEx)) {
            throw new IllegalArgumentException("Cannot create SnapshotDialog with empty conidEx");
        }
        // The legs string may be absent; it is passed unchanged to Control.getRecord together with
        // the conidEx.
        String legs = arguments.getString("atws.activity.legs.position");
        m_bboExch = arguments.getString("bbo_exchange_key");

        // inflateView is public and overridable, and it runs here during construction, so an
        // override sees no fields that are assigned later.
        View dialogView = inflateView();
        setView(dialogView);

        TextView symbolView = (TextView) dialogView.findViewById(ViewIds.symbol);

        m_timestampView = (TextView) dialogView.findViewById(ViewIds.timestamp);
        BaseUIUtil.setDescriptionPair(m_timestampView, null, "TIMESTAMP");
        m_lastPriceView = (TextView) dialogView.findViewById(ViewIds.last_price);
        BaseUIUtil.setDescriptionOrRes(m_lastPriceView, StringIds.last_price_description, "LAST_PRICE");
        m_lastSizeView = (TextView) dialogView.findViewById(ViewIds.last_size);
        BaseUIUtil.setDescriptionOrRes(m_lastSizeView, StringIds.last_size_description, "LAST_SIZE");
        m_lastExchangeView = (TextView) dialogView.findViewById(ViewIds.last_x);
        BaseUIUtil.setDescriptionPair(m_lastExchangeView, null, "LAST_X");
        m_changeView = (TextView) dialogView.findViewById(ViewIds.change);
        BaseUIUtil.setDescriptionOrRes(m_changeView, StringIds.change_description, "CHANGE");
        m_changePercentView = (TextView) dialogView.findViewById(ViewIds.change_percent);
        BaseUIUtil.setDescriptionOrRes(m_changePercentView, StringIds.change_percent_description, "CHANGE_PERCENT");
        m_bidSizeXPriceView = (TextView) dialogView.findViewById(ViewIds.bid_size_x_price);
        BaseUIUtil.setDescriptionPair(m_bidSizeXPriceView, null, "BID_SIZE_X_PRICE");
        m_askPriceXSizeView = (TextView) dialogView.findViewById(ViewIds.ask_price_x_size);
        BaseUIUtil.setDescriptionPair(m_askPriceXSizeView, null, "ASK_PRICE_X_SIZE");
        m_bidAskRow = dialogView.findViewById(ViewIds.bid_ask_row);

        // The quote record supplies the symbol and the market data availability code; live values
        // come later through the listener, not from this record.
        m_quoteRecord = Control.getInstance().getRecord(new ComboContract(m_conidEx), legs);

        symbolView(symbolView);
        // Both primary rows are shown only when the quote record's availability counts as primary,
        // and they are removed from layout (GONE) otherwise.
        final int conCond = MarketDataAvailability.isPrimary(m_quoteRecord.getMarketDataAvailability()) ? View.VISIBLE : View.GONE;
        dialogView.findViewById(ViewIds.primary_row_first).setVisibility(conCond);
        dialogView.findViewById(ViewIds.primary_row_second).setVisibility(conCond);

        ViewGroup lastEx = (ViewGroup) dialogView.findViewById(ViewIds.last_exchanges_row);
        // The last-exchanges row is optional in the layout, so its value view, title, description
        // and click handler are each set up only when the row exists.
        m_lastExchangesView = (lastEx != null)
                ? (TextView) lastEx.findViewById(ViewIds.exchanges_value)
                : null;
        if (lastEx != null) {
            View title = lastEx.findViewById(ViewIds.exchanges_title);
            if (title instanceof TextView) {
                ((TextView) title).setText(lastExchangesLabel);
                BaseUIUtil.setDescriptionOrRes(m_lastExchangesView, StringIds.last_exchanges_description, "LAST_EXCHANGES");
            }
        }

        m_bidExchangesRow = dialogView.findViewById(ViewIds.bid_exchanges_row);
        // Unlike the last-exchanges row, the bid and ask rows are dereferenced unconditionally, so
        // the layout must contain them; only their title children may be missing.
        View title = m_bidExchangesRow.findViewById(ViewIds.exchanges_title);
        if (title != null) {
            ((TextView) title).setText(bidExchangesLabel);
        }
        m_bidExchangesView = (TextView) m_bidExchangesRow.findViewById(ViewIds.exchanges_value);
        BaseUIUtil.setDescriptionOrRes(m_bidExchangesView, StringIds.bid_exchanges_description, "BID_EXCHANGES");

        m_askExchangesRow = dialogView.findViewById(ViewIds.ask_exchanges_row);
        title = m_askExchangesRow.findViewById(ViewIds.exchanges_title);
        if (title != null) {
            ((TextView) title).setText(askExchangesLabel);
        }
        m_askExchangesView = (TextView) m_askExchangesRow.findViewById(ViewIds.exchanges_value);
        BaseUIUtil.setDescriptionOrRes(m_askExchangesView, StringIds.ask_exchanges_description, "ASK_EXCHANGES");

        // The three value groups reuse the same child ids (left_title, left_value, right_title,
        // right_value), so each lookup is scoped to its own group.
        ViewGroup tradingValuesGroup = (ViewGroup) dialogView.findViewById(ViewIds.values_row);
        ((TextView) tradingValuesGroup.findViewById(ViewIds.left_title)).setText(leftValueLabel);
        m_leftValueView = (TextView) tradingValuesGroup.findViewById(ViewIds.left_value);
        BaseUIUtil.setDescriptionOrRes(m_leftValueView, StringIds.left_value_description, "LEFT_VALUE");
        ((TextView) tradingValuesGroup.findViewById(ViewIds.right_title)).setText(rightValueLabel);
        m_rightValueView = (TextView) tradingValuesGroup.findViewById(ViewIds.right_value);
        BaseUIUtil.setDescriptionOrRes(m_rightValueView, StringIds.right_value_description, "RIGHT_VALUE");

        ViewGroup highValuesGroup = (ViewGroup) dialogView.findViewById(ViewIds.high_values_row);
        ((TextView) highValuesGroup.findViewById(ViewIds.left_title)).setText(highLeftValueLabel);
        m_highLeftValueView = (TextView) highValuesGroup.findViewById(ViewIds.left_value);
        BaseUIUtil.setDescriptionOrRes(m_highLeftValueView, StringIds.high_left_value_description, "HIGH_LEFT_VALUE");
        ((TextView) highValuesGroup.findViewById(ViewIds.right_title)).setText(highRightValueLabel);
        m_highRightValueView = (TextView) highValuesGroup.findViewById(ViewIds.right_value);
        BaseUIUtil.setDescriptionOrRes(m_highRightValueView, StringIds.high_right_value_description, "HIGH_RIGHT_VALUE");

        ViewGroup lowValuesGroup = (ViewGroup) dialogView.findViewById(ViewIds.low_values_row);
        ((TextView) lowValuesGroup.findViewById(ViewIds.left_title)).setText(lowLeftValueLabel);
        m_lowLeftValueView = (TextView) lowValuesGroup.findViewById(ViewIds.left_value);
        BaseUIUtil.setDescriptionOrRes(m_lowLeftValueView, StringIds.low_left_value_description, "LOW_LEFT_VALUE");
        ((TextView) lowValuesGroup.findViewById(ViewIds.right_title)).setText(lowRightValueLabel);
        m_lowRightValueView = (TextView) lowValuesGroup.findViewById(ViewIds.right_value);
        BaseUIUtil.setDescriptionOrRes(m_lowRightValueView, StringIds.low_right_value_description, "LOW_RIGHT_VALUE");

        m_subscribeButton = (ViewGroup) dialogView.findViewById(ViewIds.subscribe_button);
        m_subscribeButtonText = (TextView) m_subscribeButton.findViewById(ViewIds.subscribe_button_text);

        m_subscribeButton.setOnClickListener(this::onSubscribeClick);
        dialogView.findViewById(ViewIds.close_button).setOnClickListener(this::onCloseClick);
        if (lastEx != null) {
            lastEx.setOnClickListener(this::onLastExchangesClick);
        }
        m_bidExchangesRow.setOnClickListener(this::onBidExchangesClick);
        m_askExchangesRow.setOnClickListener(this::onAskExchangesClick);
    }

    private void onSubscribeClick(View v) {
        subscribe();
    }

    private void onCloseClick(View v) {
        cancel();
    }

    private void onLastExchangesClick(View v) {
        // Each exchange row opens the same exchanges dialog with the current BBO exchange and that
        // side's list of exchanges from the latest record.
        BboExchangesDialog.show(m_activity, m_bboExch, m_currentRecord != null ? m_currentRecord.getLastNbbo() : null);
    }

    private void onBidExchangesClick(View v) {
        BboExchangesDialog.show(m_activity, m_bboExch, m_currentRecord != null ? m_currentRecord.getBidNbbo() : null);
    }

    private void onAskExchangesClick(View v) {
        BboExchangesDialog.show(m_activity, m_bboExch, m_currentRecord != null ? m_currentRecord.getAskNbbo() : null);
    }

    public static void show(Activity activity, Record record) {
        showWithSuffix(activity, record, null);
    }

    public static void showWithSuffix(Activity activity, Record record, String tradingCurrency) {
        // The dialog is built from the conidEx, BBO exchange and legs of the given record; the
        // record object itself is not passed on.
        openDialog(activity, record.getConidEx(), record.getBboExchange(), record.legsPosition(), tradingCurrency);
    }

    public static void openDialog(Activity activity, String conidEx, String bboExch, String legStr,
                                  String tradingCurrency) {
        // When the activity or the conidEx is missing, the error is only logged and no dialog is
        // requested.
        if (activity == null || !StringUtils.isNotEmpty(conidEx)) {
            CommonUtils2.logErrorMessage("Cannot open snapshot/consolidated dialog with missing activity or conidex.");
        } else {
            Bundle args = new Bundle();
            args.putString("atws.activity.conidExchange", conidEx);
            args.putString("atws.activity.legs.position", legStr);
            args.putString("bbo_exchange_key", bboExch);
            if (StringUtils.isNotEmpty(tradingCurrency)) {
                // The trading currency is added only when it is non-empty; this constructor never
                // reads that key.
                args.putString("atws.order.rule.trading.currency", tradingCurrency);
            }

            // Dialog id 122 must match the id that cancel removes, or a closed dialog would not be
            // removed from the activity.
            activity.showDialog(122, args);
        }
    }

    /**
     * For example, price "1.25" and size "300" give "1.25 x 300" left-to-right. In right-to-left
     * mode the operands swap to "300 x 1.25" and bidi handling is applied; a null part becomes
     * empty.
     */
    public CharSequence formatPriceXSize(boolean show, String price, String size) {
        //For AskPriceXSize if string is empty - 'x' should not be displayed
        // either.
        if (show) {
            return BaseUIUtil.isRtl()
                    ? BaseUIUtil.applyBidi(String.format("%s x %s", StringUtils.nullToEmpty(size), StringUtils.nullToEmpty(price)))
                    : String.format("%s x %s", StringUtils.nullToEmpty(price), StringUtils.nullToEmpty(size));
        }
        return "";
    }

    /**
     * This is the mirror of formatPriceXSize with size first: size "300" and price "1.24" give
     * "300 x 1.24", or "1.24 x 300" with bidi handling in right-to-left mode.
     */
    public CharSequence formatSizeXPrice(boolean show, String size, String price) {
        //For BidSizeXPrice if string is empty - 'x' should not be displayed
        // either.
        if (show) {
            return BaseUIUtil.isRtl()
                    ? BaseUIUtil.applyBidi(String.format("%s x %s", StringUtils.nullToEmpty(price), StringUtils.nullToEmpty(size)))
                    : String.format("%s x %s", StringUtils.nullToEmpty(size), StringUtils.nullToEmpty(price));
        }
        return "";
    }

    public Record getRecord() {
        return m_quoteRecord;
    }

    public View inflateView() {
        return getLayoutInflater().inflate(LayoutIds.snapshot_dialog, null);
    }

    public TextView getLastPriceView() {
        return m_lastPriceView;
    }

    public View getSubscribeButtonText() {
        return m_subscribeButtonText;
    }

    /**
     * The button is enabled only while no snapshot request is outstanding, and its text switches
     * between the active and inactive labels to match.
     */
    public final void updateStatus(Record r) {
        final boolean isEnabled = !r.getSnapshotRequestSent().get();
        m_subscribeButton.setEnabled(isEnabled);
        m_subscribeButtonText.setEnabled(isEnabled);
        m_subscribeButtonText.setText(isEnabled ? activeButtonText : inactiveButtonText);
        String timestamp = r.getSnapshotTime();
        // A timestamp is shown only when the button is enabled and the record carries a time;
        // every other case shows "--".
        if (isEnabled && StringUtils.isNotEmpty(timestamp)) {
            m_timestampView.setText(formatSnapshotTime(timestamp, DateFormats.TIME_FORMAT));
        } else {
            m_timestampView.setText("--");
        }
    }

    /**
     * The timestamp is read as epoch milliseconds. For example, "1000" becomes a Date one second
     * past the epoch, which sdf formats and snapshotTimeFormat wraps. Empty input or a non-numeric
     * value such as "abc" yields "--", and the parse failure is logged.
     */
    public static String formatSnapshotTime(String timestamp, SimpleDateFormat sdf) {
        if (StringUtils.isEmptyText(timestamp)) {
            return "--";
        }
        try {
            Date date = new Date(Long.parseLong(timestamp));
            return String.format(snapshotTimeFormat, sdf.format(date));
        } catch (NumberFormatException e) {
            CommonUtils2.logErrorWithCause("Could not parse snapshot time", e);
            return "--";
        }
    }

    /**
     * The availability code of the quote record is turned into a MarketDataAvailability and used
     * for the subscription. The status is then read from the snapshot record so the button
     * reflects the request just sent.
     */
    public void subscribe() {
        Control control = Control.getInstance();
        MarketDataAvailability mdv = MarketDataAvailability.fromCode(m_quoteRecord.getMarketDataAvailability());
        control.subscribeMarketData(m_conidEx, m_snapshotListener, mdv);
        Record r = control.getSnapshotRecord(m_conidEx);
        updateStatus(r);
    }

    /**
     * The bid and ask exchange texts are set even when their rows end up hidden, so showing a row
     * again needs no separate refresh.
     */
    public final void updateExchanges(Record r) {
        final String bidExch = r.getBidNbbo();
        m_bidExchangesView.setText(StringUtils.nullToEmpty(bidExch));
        m_askExchangesView.setText(StringUtils.nullToEmpty(r.getAskNbbo()));

        // Bid and ask prices and sizes
        String bidPrice = r.getBid();
        String bidVol = r.getBidSize();
        String askPrice = r.getAsk();
        String askVol = r.getAskSize();
        // A side is skipped only when both its price and its size are empty. For example, bid
        // "1.2" with no size still shows " x 1.2", while an ask with neither value hides the ask
        // exchanges row.
        final boolean skipBidLine = !StringUtils.isNotEmpty(bidPrice) && !StringUtils.isNotEmpty(bidVol);
        final boolean skipAskLine = !StringUtils.isNotEmpty(askPrice) && !StringUtils.isNotEmpty(askVol);
        boolean skipBboLine = skipBidLine && skipAskLine;
        // When both sides are skipped, the old texts are left in place because the whole bid/ask
        // row is hidden below.
        if (!skipBboLine) {
            m_bidSizeXPriceView.setText(formatSizeXPrice(!skipBidLine, bidVol, bidPrice));
            m_askPriceXSizeView.setText(formatPriceXSize(!skipAskLine, askPrice, askVol));
        }
        BaseUIUtil.setVisible(m_bidAskRow, !skipBboLine);
        BaseUIUtil.setVisible(m_askExchangesRow, !skipAskLine);
        BaseUIUtil.setVisible(m_bidExchangesRow, !skipBidLine);

        // Subclasses learn which sections are visible after every exchange refresh.
        onSectionsUpdated(!skipBidLine, !skipAskLine);
    }

    /**
     * The symbol comes from the quote record fetched at construction, not from later snapshot
     * updates.
     */
    public void symbolView(TextView symbolView) {
        symbolView.setText(BaseUIUtil.applyBidi(m_quoteRecord.getSymbol()));
        BaseUIUtil.setDescriptionPair(symbolView, m_quoteRecord.getSymbol(), "SYMBOL");
    }

    public void bindSymbol(Record r) {
        final String last = r.getLastPrice();
        final String lastSize = r.getLastSize();
        m_lastSizeView.setText(lastSize);
        m_lastPriceView.setText(last);

        // The last-exchange view is removed from layout only when both the last price and the last
        // size are empty.
        m_lastExchangeView.setVisibility(StringUtils.isEmptyText(last) && StringUtils.isEmptyText(lastSize) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void cancel() {
        // The snapshot is stopped first, and then the dialog is removed from the activity by the
        // same id 122 that openDialog used.
        Control.getInstance().stopSnapshot(m_conidEx);
        m_activity.removeDialog(122);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A fresh dialog sends a new subscription. A restored one only reattaches the listener to
        // the existing snapshot and sends no new request.
        if (savedInstanceState == null) {
            subscribe();
        } else {
            Control.getInstance().attachSnapshotListener(m_conidEx, m_snapshotListener);
        }
        // The listener is attached before the base onCreate runs.
        super.onCreate(savedInstanceState);
    }

    /**
     * This is a hook that does nothing here; updateExchanges calls it with whether the bid and ask
     * sections are shown.
     */
    public void onSectionsUpdated(boolean hasBid, boolean hasAsk) {
    }
}
