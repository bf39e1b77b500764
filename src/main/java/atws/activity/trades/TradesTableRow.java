/*
 * Wraps one Trade as a table row model, reading the side and security type once at construction
 * and serving display text, color, date and per-column values from the trade. The reference text
 * joins the trade id and security id for future-eligible types, and that joined value is kept in
 * cachedName. The nested rows built on BaseTradeRow carry no trade because they pass null, and
 * they report isTradeRow as false. Each of them supplies a row type number: 3 for a dismissible
 * notice row with a label, and 1 for a message-only empty row.
 */
package atws.activity.trades;

import android.content.Context;

import atws.shared.columnchooser.ColumnFlag;
import atws.shared.ui.table.ExpanderRowData;
import atws.shared.ui.table.NoticeViewHolderFactory;
import app.contract3.SecType;
import app.belrelia.BelreLiaUi;
import control.OrderSide;
import app.model.BaseRow;
import app.navigation.ColumnTitleProvider;
import portfoliodata.ItemInfo;
import utils.CommonUtils2;
import trade.Trade;
import trade.TradeView;
import utils.DateTimeUtils;
import utils.LinkUtils;

import java.util.Calendar;

public class TradesTableRow extends BaseRow<ExpanderRowData, ItemInfo> implements ColumnTitleProvider, TradeView {

    /**
     * Static, so every row's getFormattedDate formats through this one shared, mutable Calendar
     * instance.
     */
    public static final Calendar calendar = Calendar.getInstance();

    /**
     * getReference fills this with the joined "tradeId securityId" text. It stays null when no
     * joining was needed.
     */
    public String cachedName;

    public final Trade tradeRow;
    public final OrderSide instrumentType;
    public final SecType symbolInfo;

    public TradesTableRow(Trade tradeRow) {
        this.tradeRow = tradeRow;
        // Null when there is no trade or the trade has no side character. Otherwise it holds the
        // OrderSide parsed from that character.
        instrumentType = tradeRow != null && tradeRow.getSide() != null ? OrderSide.fromChar(tradeRow.getSide()) : null;
        // Trade-less rows get SecType.UNKNOWN, so getSymbolInfo does not return null for them.
        symbolInfo = tradeRow != null ? SecType.fromCode(tradeRow.getOrderId()) : SecType.UNKNOWN;
    }

    public String getSecondaryText() {
        return tradeRow.getTradeKey();
    }

    public SecType getSymbolInfo() {
        return symbolInfo;
    }

    /**
     * Joins the reference and the booking id with one space and skips whichever is empty. For
     * example, reference "ABC" with booking id "B1" gives "ABC B1", and an empty reference gives
     * just "B1".
     */
    public String getFullDescription() {
        StringBuilder sb = new StringBuilder();

        String name = getReference();
        if (CommonUtils2.isNotEmpty(name)) {
            sb.append(name);
        }
        String bookingId = tradeRow != null ? tradeRow.getBookingId() : null;
        if (CommonUtils2.isNotEmpty(bookingId)) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(bookingId);
        }
        return sb.toString();

    }


    public int getTradeColor(Context context) {
        return LinkUtils.getTypeColor(tradeRow.getSide(), context);
    }


    @Override public String getName() {
        return tradeRow != null ? tradeRow.getSystemCode() : null;
    }

    public String getFormattedDate() {
        return DateTimeUtils.formatTime(tradeRow.getTradeDate(), calendar);
    }

    public OrderSide getInstrumentType() {
        return instrumentType;
    }

    /**
     * The honor flag is not used. Rows without a trade return null.
     */
    @Override
    public String getColumnShortTitle(int index, ColumnFlag honor) {
        // short title is the same as data for trades
        return tradeRow != null ? tradeRow.getFieldValue(index) : null;
    }

    @Override public String toString() {
        return "TradesTableRow[" + (tradeRow != null ? getReference() : null) + ", TradeRow=" + isTradeRow() + "]";
    }

    @Override
    public boolean isValid() {
        // A row is valid only when it wraps a trade that reports itself settled, so the trade-less
        // nested rows never pass.
        return tradeRow != null && tradeRow.isSettled();
    }

    public boolean isTradeRow() {
        return true;
    }

    /**
     * Returns cachedName when it is set. Otherwise it uses the security id, and falls back to the
     * trade id when the security id is empty. For future-eligible types with both ids present, the
     * result is "tradeId securityId", e.g. "1234 ABC". Only that joined form is stored, so the
     * other results are recomputed on each call.
     */
    @Override public String getReference() {
        if (!CommonUtils2.isEmptyText(cachedName))
            return cachedName;
        String name = tradeRow.getSecurityId();

        String contractId = tradeRow.getTradeId();

        if (CommonUtils2.isEmptyText(name)) {
            name = contractId;
        } else if (CommonUtils2.isNotEmpty(contractId) && SecType.isFutureEligible(tradeRow.getOrderId())) {
            name = contractId + ' ' + name;
            cachedName = name;
        }
        return name;
    }

    @Override public Trade getTrade() {
        return tradeRow;
    }

    public static class DataRow extends BaseTradeRow implements NoticeViewHolderFactory.NoticeRow {
        public final String key;
        public final BelreLiaUi.ClarificationDismissListener data3;

        public DataRow(String key, BelreLiaUi.ClarificationDismissListener data3) {
            this.key = key;
            this.data3 = data3;
        }

        @Override public String getLabel() {
            return key;
        }

        @Override public BelreLiaUi.ClarificationDismissListener getDismissListener() {
            return data3;
        }

        /**
         * Notice rows always report themselves as selected.
         */
        @Override public boolean isSelected() {
            return true;
        }

        @Override public int getRowType() {
            // 3 marks notice rows, while NoDataRow uses 1.
            return 3;
        }
    }

    /**
     * Base for rows without a trade. It passes null to the parent constructor, reports itself as
     * neither a trade row nor a label row, and leaves the row type to subclasses.
     */
    public abstract static class BaseTradeRow extends TradesTableRow {

        public BaseTradeRow() {
            super(null);
        }

        @Override
        public boolean isTradeRow() {
            return false;
        }

        public boolean isLabelRow() {
            return false;
        }

        public abstract int getRowType();
    }

    public static class NoDataRow extends BaseTradeRow {
        public int count;
        public String message;

        public NoDataRow(String message) {
            this.message = message;
            count = 0;
        }

        public int getCount() {
            return count;
        }

        public String getMessage() {
            return message;
        }

        @Override public int getRowType() {
            return 1;
        }

        @Override public String toString() {
            return "TradesTableRow.NoDataRow[]";
        }
    }
}
