/*
 * A table column whose holder binds a whole Impact trade row instead of a single cell. bind first
 * shows the separator on every row but the first. A no-data row shows its message and blanks or
 * hides the other views. A trade row gets its date and time from the trade date, two description
 * lines, a booking-id label, a fixed Filled status and the system code. The static helpers do
 * nothing for a view that is null.
 */
package app.trades.impact;

import utils.CommonUtils2;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import atws.activity.trades.TradesTableRow;
import atws.app.R;
import atws.shared.ui.table.ColumnBase;
import atws.shared.ui.table.ColumnHolder;
import atws.shared.ui.table.TableAdapterListener;
import atws.shared.util.AccessibilityUtils;
import atws.shared.util.BaseUIUtil;
import control.AllowedFeatures;
import control.OrderSide;
import app.model.BaseRow;
import app.bottomsheet.OrderRowHolder;
import app.resources.AndroidResources;
import trade.Trade;
import utils.DateFormats;
import utils.DateTimeUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * <p/>
 * Binds trade information provided by Impact to UI
 */
public class ImpactOrderRowBinder extends ColumnBase implements TableAdapterListener {

    public ImpactOrderRowBinder() {
        // the holder binds the whole row, so the column is laid out in the row
        setDynamic(false);
    }

    public static class ImpactOrderViewHolder extends ColumnHolder {
        /**
         * Static, so one Calendar is shared by every holder and refilled on each bind when the
         * trade date is parsed.
         */
        public static final Calendar calendar = Calendar.getInstance();

        public final TextView description1;
        public final TextView description2;
        public final TextView legsDescription;
        public final TextView date;
        public final TextView time;
        public final TextView status;
        public final View separator;
        public final TextView extPosHolder;
        public final ImageView statusIcon;

        public ImpactOrderViewHolder(View view) {
            super(view);
            date = BaseUIUtil.findTextView(view, R.id.date);
            time = BaseUIUtil.findTextView(view, R.id.time);
            status = BaseUIUtil.findTextView(view, R.id.status);
            description1 = BaseUIUtil.findTextView(view, R.id.description_1);
            description2 = BaseUIUtil.findTextView(view, R.id.description_2);
            legsDescription = BaseUIUtil.findTextView(view, R.id.description_legs);
            extPosHolder = BaseUIUtil.findTextView(view, R.id.ext_pos_holder);
            separator = view.findViewById(R.id.impact_orders_separator);
            statusIcon = (ImageView) view.findViewById(R.id.status_icon);
            // Applies the ordered accessibility delegate with OrderRowHolder's column ids to the
            // row view.
            AccessibilityUtils.setOrderedDelegate(view, OrderRowHolder.columnIds);
        }

        /**
         * Left empty; all binding happens in bind(int, BaseRow), which also gets the position
         * needed for the separator.
         */
        @Override
        public void bindRow(BaseRow row) {

        }

        @Override
        public void bind(int position, BaseRow row) {
            // A row that is not a TradesTableRow is ignored, so the recycled views keep what they
            // showed before.
            if (!(row instanceof TradesTableRow)) {
                return;
            }

            // The separator is hidden for position 0 and shown for every later row.
            BaseUIUtil.setVisibleAll(position != 0, separator);
            TradesTableRow r = (TradesTableRow) row;
            if (!r.isTradeRow()) {
                // This cast needs every non-trade row that reaches this holder to be a NoDataRow.
                TradesTableRow.NoDataRow noDataRow = (TradesTableRow.NoDataRow) row;
                String message = noDataRow.getMessage();
                description1.setText(message);
                description2.setText("");
                date.setText("");
                time.setText("");
                extPosHolder.setVisibility(View.GONE);
                legsDescription.setVisibility(View.GONE);
                // status and statusIcon are null-checked, unlike the other views, so a row layout
                // without them still binds.
                if (status != null) {
                    status.setText("");
                    status.setVisibility(View.INVISIBLE);
                }
                if (statusIcon != null) {
                    statusIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                Trade trade = r.getTrade();
                // A null trade leaves all views as they were.
                if (trade != null) {
                    // Any exception here, such as a trade date that fails to parse, puts the ERROR
                    // string in description1. The remaining steps are skipped, so the later views
                    // keep their earlier content.
                    try {
                        // The one parsed Date is formatted twice, once for the date view and once
                        // for the time view.
                        Date d = DateTimeUtils.parseLocalCalendar(trade.getTradeDate(), calendar).getTime();

                        date.setText(DateFormats.DATE_FORMAT.format(d));
                        time.setText(DateFormats.TIME_FORMAT.format(d));
                        bindDescriptionLines(getContext(), trade, description1, description2);
                        ImpactOrderRowBinder.bindStatusLabel(trade, legsDescription);
                        // Every trade row shows the Filled status, and the next line hides it in
                        // the partner edition.
                        OrderRowHolder.bindStatus(status, statusIcon, "Filled", AndroidResources.getString(R.string.FILLED_));
                        BaseUIUtil.setVisible(status, !AllowedFeatures.isPartnerEdition());
                        BaseUIUtil.setTextIfChanged(extPosHolder, trade.getSystemCode());
                        extPosHolder.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        description1.setText(AndroidResources.getString(R.string.ERROR));
                    }
                }

            }
        }
    }

    @Override
    public Integer[] getFieldIds() {
        // A new array is built on each call.
        Integer[] columns = {4, 6, 1, 15, 16, 10, 18, 17, 5, 38};
        return columns;
    }

    @Override
    public ColumnHolder createHolder(View view) {
        return new ImpactOrderViewHolder(view);
    }

    /**
     * Delegates to bindStatusText, so the booking id is what goes into the legs description view.
     */
    public static void bindStatusLabel(Trade trade, TextView legsDescription) {
        bindStatusText(trade, legsDescription);
    }

    /**
     * Line one is the commission-currency text or, when that is empty, "<side> <venue> <tradeId>".
     * It is bolded over its whole length before any order account is appended as a bold note. Line
     * two is the asset class, with an average-price label as its content description when a
     * currency is present. It falls back to the IMPACT_AVG_PRICE_X text when the asset class is
     * empty, and it is hidden when it ends up empty.
     */
    public static void bindDescriptionLines(Context context, Trade trade, TextView description1, TextView description2) {

        if (description1 != null) {

            CharSequence desc1 = trade.getCommissionCurrency();
            Character sideTxt = trade.getSide();
            OrderSide side = OrderSide.fromCode(sideTxt);

            if (CommonUtils2.isEmptyText(desc1)) {
                desc1 = TextUtils.concat(
                        side.getDisplayName(),
                        " ",
                        trade.getExecutionVenue(),
                        " ",
                        trade.getTradeId());
            }
            SpannableString t = new SpannableString(desc1);
            desc1 = t;
            // The span runs from 0 to the full length of desc1, so the entire first line is bold.
            t.setSpan(new StyleSpan(Typeface.BOLD), 0, desc1.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            if (CommonUtils2.isNotEmpty(trade.getOrderAccount())) {
                desc1 = TextUtils.concat(desc1, BaseUIUtil.appendBoldNote("", trade.getOrderAccount()));
            }
            description1.setText(desc1);
        }

        if (description2 != null) {
            String text = trade.getAssetClass();
            String longDescription;
            if (CommonUtils2.isNotEmpty(trade.getCurrency())) {
                longDescription = AndroidResources.getFormattedString(R.string.AVG_PX_LABEL_LONG_FORMAT, trade.getCurrency());
                text = CommonUtils2.isEmptyText(text) ? AndroidResources.getFormattedString(R.string.IMPACT_AVG_PRICE_X, trade.getCurrency()) : text;
            } else {
                // Without a currency, the content description matches the visible text, and an
                // empty asset class stays empty.
                longDescription = text;
            }
            description2.setText(text);
            description2.setContentDescription(longDescription);
            BaseUIUtil.setVisible(description2, CommonUtils2.isNotEmpty(text));
        }
    }


    /**
     * Shows the booking id when it is non-empty and sets the view to GONE otherwise, so an empty
     * label takes no space.
     */
    public static void bindStatusText(Trade trade, TextView status) {
        if (status != null) {
            String tradeId = trade.getBookingId();
            if (CommonUtils2.isNotEmpty(tradeId)) {
                status.setVisibility(View.VISIBLE);
                status.setText(trade.getBookingId());
            } else {
                status.setVisibility(View.GONE);
            }
        }
    }
}
