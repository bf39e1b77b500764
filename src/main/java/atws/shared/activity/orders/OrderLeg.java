package atws.shared.activity.orders;

import java.util.List;

import app.chart.model.ProbabilityEntry;
import app.message.FixMessage;
import app.text.tags.FixTags;
import atws.shared.chart.ChartTraderLine;
import atws.shared.chart.PriceFormatter;
import control.PriceRule;
import control.Record;
import orders.OrderPreset;
import orders.OrderPresets;
import orders.OrderRecord;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;
import utils.CommonUtils2;

/**
 * One exit leg attached to a parent order or position: the profit taker (a limit order) or the
 * stop loss (a stop order). It keeps the leg's price text, whether the user attached it and
 * edited its price, the hit probability the server sent for that price, and an order record
 * that the chart draws as an attach line.
 */
public class OrderLeg {
    private final boolean m_profitTaker;
    private boolean m_attached = true;
    private boolean m_pending;
    private boolean m_priceEdited;
    private boolean m_limitLeg;
    private boolean m_profitSide;
    private String m_priceText;
    private String m_amountText;
    private Character m_side;
    private String m_conidEx;
    private ProbabilityEntry m_probabilityEntry;
    private OrderRecord m_orderRecord;

    public OrderLeg(boolean profitTaker) {
        m_profitTaker = profitTaker;
        m_limitLeg = profitTaker;
        m_profitSide = profitTaker;
    }

    /**
     * Parent order types that exit legs can be attached to.
     */
    public static boolean isSupportedOrderType(OrderTypeToken type) {
        return type != null && (isAttachable(type) || isSpecialType(type) || type == OrderTypeToken.stopLimitToken);
    }

    /**
     * Market-like types carry no price of their own; the chart shows them at the market price.
     */
    public static boolean isSpecialType(OrderTypeToken type) {
        return type == OrderTypeToken.marketToken || type == OrderTypeToken.marketOnCloseToken || type == OrderTypeToken.marketProtectToken;
    }

    /**
     * Order types a leg itself can have: limit for the profit taker, stop for the stop loss.
     */
    public static boolean isAttachable(OrderTypeToken type) {
        return type == OrderTypeToken.limitToken || type == OrderTypeToken.stopToken;
    }

    /**
     * The price the legs of a position exit are built around: the position price, rounded with
     * the rules' price rule. Null when the record has no position price.
     */
    public static String buildLegs(Record record, OrderRulesResponse response) {
        String price = record.getPositionPrice();
        if (CommonUtils2.isEmptyText(price) || response == null) {
            return null;
        }
        PriceRule priceRule = response.getPriceRules();
        Double value = priceRule.parseDoubleOrNull(price);
        return value == null ? null : priceRule.round(value).toString();
    }

    public boolean isProfitTaker() {
        return m_profitTaker;
    }

    public boolean isAttached() {
        return m_attached;
    }

    /**
     * A newly attached leg is pending until the chart has drawn it, so it takes the focus once.
     */
    public void setAttached(boolean attached) {
        if (attached && !m_attached) {
            m_pending = true;
        }
        m_attached = attached;
        rebuildOrderRecord();
    }

    public boolean isPending() {
        return m_pending;
    }

    public void setPending(boolean pending) {
        m_pending = pending;
    }

    /**
     * A leg takes part in the order only when it is attached and has a price.
     */
    public boolean isEnabled() {
        return m_attached && !CommonUtils2.isEmptyText(m_priceText);
    }

    public String getPriceText() {
        return m_priceText;
    }

    /**
     * A new price makes the probability of the old one stale, so it is dropped and asked again.
     */
    public void setPriceText(String priceText) {
        if (!CommonUtils2.equalStrings(m_priceText, priceText)) {
            m_probabilityEntry = null;
        }
        m_priceText = priceText;
        rebuildOrderRecord();
    }

    public void setPriceEdited(boolean priceEdited) {
        m_priceEdited = priceEdited;
    }

    /**
     * Takes the side opposite to the source and, unless the user edited the price, the preset
     * price of the rules: the limit price for the profit taker, the stop price for the stop loss.
     */
    public void updateFrom(OrderRulesResponse rules, Record record, OrderSummary source) {
        if (source != null && source.side() != null) {
            m_side = OrderEntryDataHolder.oppositeSide(source.side());
        }
        if (record != null) {
            m_conidEx = record.getConidEx();
        }
        if (!m_priceEdited && rules != null) {
            OrderPresets presets = rules.getIncrementRule();
            OrderPreset preset = presets == null ? null : presets.getPreset();
            OrderPreset legPreset = preset == null ? null : (m_profitTaker ? preset.getProfitTakerPreset() : preset.getStopLossPreset());
            Double price = legPreset == null ? null : (m_profitTaker ? legPreset.getLimitPrice() : legPreset.getStopPrice());
            if (price != null && !PriceRule.isMaxSentinel(price)) {
                setPriceText(rules.getPriceRules().round(price).toString());
            }
        }
        rebuildOrderRecord();
    }

    /**
     * The user dragged the leg's line on the chart: the line's price becomes the leg's price.
     */
    public void updateFromLine(ChartTraderLine line, PriceFormatter priceFormat) {
        setPriceText(priceFormat.formatPrice(line.getPrice()));
        m_priceEdited = true;
    }

    public ProbabilityEntry getProbabilityEntry() {
        return m_probabilityEntry;
    }

    public void addProbability(ProbabilityEntry probabilityEntry) {
        m_probabilityEntry = probabilityEntry;
    }

    /**
     * Adds this leg to the legs drawn on the chart when it is attached.
     */
    public void collect(List<OrderLeg> legs) {
        if (m_attached) {
            legs.add(this);
        }
    }

    /**
     * The leg as an order record, or null while it has no price or side.
     */
    public OrderRecord getOrderRecord() {
        return m_orderRecord;
    }

    public boolean isLimitLeg() {
        return m_limitLeg;
    }

    public void setLimitLeg(boolean limitLeg) {
        m_limitLeg = limitLeg;
    }

    /**
     * Keeps what the panel shows: whether the leg's price is a profit or a loss and the amount.
     */
    public void setLabelState(boolean profitSide, String amountText) {
        m_profitSide = profitSide;
        m_amountText = amountText;
    }

    public boolean isProfitSide() {
        return m_profitSide;
    }

    public String getAmountText() {
        return m_amountText;
    }

    private void rebuildOrderRecord() {
        if (m_side == null || CommonUtils2.isEmptyText(m_priceText)) {
            m_orderRecord = null;
            return;
        }
        OrderTypeToken type = m_profitTaker ? OrderTypeToken.limitToken : OrderTypeToken.stopToken;
        FixMessage message = new FixMessage("");
        message.addField(FixTags.ORDER_TYPE.create(type.getCode()));
        message.addField(FixTags.SIDE.create(m_side));
        if (m_conidEx != null) {
            message.addField(FixTags.CONIDEX.create(m_conidEx));
        }
        message.addField(FixTags.BOARD_LOT.create(m_priceText));
        message.addField(FixTags.ASK_PRICE_VALUE.create(type.getDisplayName() + " @ " + m_priceText));
        m_orderRecord = new OrderRecord(message);
    }
}
