/*
 * Declares the order fields read from status replies and copies them from a reply into an
 * OrderStatusMessage. Each OrderField2 constructor appends to COLUMNS, so the static fields below
 * register in declaration order as the class initializes. populateOrder parses the raw reply once
 * into a map keyed by tag id. For each registered column, it adds a typed tag to the order only
 * when that tag occurs exactly once.
 */
package orders;

import java.util.Hashtable;

import app.message.FixParser;
import app.message.MessageProxy;

import app.text.tags.FixTags;

import utils.VectorList;

public class OrderFields2 {

    /**
     * Must be declared before the fields below. Static initializers run in textual order, and each
     * OrderField2 constructor adds to this list, so a later declaration would leave it null during
     * their construction.
     */
    public static final VectorList            COLUMNS                    = new VectorList();
    /**
     * populateOrder visits fields in this declaration order and calls addField in the same order.
     * Tags not declared here, such as ORDER_TYPE or REFERENCE_ID read by OrderStatusSubscription,
     * are not copied by populateOrder.
     */
    public static final OrderField2           ORDER_ID                   = new OrderField2("order id", FixTags.ORDER_ID);
    public static final OrderField2           CONIDEX                    = new OrderField2("conidex", FixTags.CONIDEX);
    public static final OrderField2           SYMBOL                     = new OrderField2("symbol", FixTags.SYMBOL);
    public static final OrderField2           SIDE                       = new OrderField2("side", FixTags.SIDE);
    public static final OrderField2           DESCRIPTION1               = new OrderField2("description1", FixTags.DESCRIPTION1);
    public static final OrderField2           DESCRIPTION2               = new OrderField2("description2", FixTags.DESCRIPTION2);
    public static final OrderField2           LISTING_EXCHANGE           = new OrderField2("listingExchange", FixTags.LISTING_EXCHANGE);
    public static final OrderField2           OPTION_ACCT                = new OrderField2("option_acct", FixTags.OPTION_ACCT);
    public static final OrderField2           COMPANY                    = new OrderField2("company", FixTags.COMPANY);
    public static final OrderField2           SIZE                       = new OrderField2("size", FixTags.SIZE);
    /**
     * OrderStatusSubscription.isActive tests for this tag, and getSize then returns it instead of
     * SIZE.
     */
    public static final OrderField2           CASH_QUANTITY              = new OrderField2("cash quantity", FixTags.CASH_QUANTITY);
    public static final OrderField2           TOTAL_SIZE                 = new OrderField2("total size", FixTags.TOTAL_SIZE);
    /**
     * getTotalSize returns this instead of TOTAL_SIZE when CASH_QUANTITY is present.
     */
    public static final OrderField2           TOTAL_CASH_SIZE            = new OrderField2("total cash size", FixTags.TOTAL_CASH_SIZE);
    public static final OrderField2           DISPLAY                    = new OrderField2("display", FixTags.DISPLAY);
    /**
     * OrderStatusSubscription.getLabel returns this account value.
     */
    public static final OrderField2           ACCOUNT                    = new OrderField2("account", FixTags.ACCOUNT);
    /**
     * OrderStatusSubscription.getQuantityText returns this tag.
     */
    public static final OrderField2           TYPE                       = new OrderField2("type", FixTags.TYPE);
    /**
     * getPriceText tries LIMIT first, then STOP.
     */
    public static final OrderField2           LIMIT                      = new OrderField2("limit", FixTags.LIMIT);
    public static final OrderField2           STOP                       = new OrderField2("stop", FixTags.STOP);
    public static final OrderField2           OFFSET_AMT                 = new OrderField2("offset amt", FixTags.OFFSET_AMT);
    public static final OrderField2           OFFSET_PCT                 = new OrderField2("offset pct", FixTags.OFFSET_PCT);
    public static final OrderField2           TRAILING_AMT               = new OrderField2("trailing amt", FixTags.TRAILING_AMT);
    public static final OrderField2           TRAILING_AMT_UNIT          = new OrderField2("trailing amt unit", FixTags.TRAILING_AMT_UNIT);
    /**
     * getQuantity prefers a non-zero cumulative fill over the total size.
     */
    public static final OrderField2           CUM_FILL                   = new OrderField2("cum fill", FixTags.CUM_FILL);
    public static final OrderField2           SIZE_AND_FILLS             = new OrderField2("size and fills", FixTags.SIZE_AND_FILLS);
    public static final OrderField2           ORD_STATUS                 = new OrderField2("ord status", FixTags.ORD_STATUS);
    public static final OrderField2           ORD_STATUS_DESCRIPTION     = new OrderField2("ord status description", FixTags.ORD_STATUS_DESCRIPTION);
    /**
     * OrderStatusSubscription.getType returns this tag.
     */
    public static final OrderField2           TIF                        = new OrderField2("tif", FixTags.TIF);
    public static final OrderField2           START_TIME                 = new OrderField2("start time", FixTags.START_TIME);
    public static final OrderField2           END_TIME                   = new OrderField2("end time", FixTags.END_TIME);
    public static final OrderField2           FG_COLOR                   = new OrderField2("fg color", FixTags.FG_COLOR);
    public static final OrderField2           BG_COLOR                   = new OrderField2("bg color", FixTags.BG_COLOR);
    public static final OrderField2           NOT_EDITABLE               = new OrderField2("not editable", FixTags.NOT_EDITABLE);
    public static final OrderField2           CANNOT_CANCEL              = new OrderField2("cannot cancel", FixTags.CANNOT_CANCEL);
    public static final OrderField2           OUTSIDE_RTH                = new OrderField2("outside rth", FixTags.OUTSIDE_RTH);

    /**
     * OrderStatusSubscription.getSymbol reads this tag, while getSymbol2 reads SYMBOL.
     */
    public static final OrderField2           SECURITY_TYPE              = new OrderField2("security type", FixTags.SECURITY_TYPE);

    public static final OrderField2           AVAIL_CHART_PERIODS        = new OrderField2("avail chart periods", FixTags.AVAIL_CHART_PERIODS);
    public static final OrderField2           ORDER_ACTIVE               = new OrderField2("order active", FixTags.ORDER_ACTIVE);
    public static final OrderField2           PARENT_ORDER_ID            = new OrderField2("parent_order_id", FixTags.PARENT_ORDER_ID);

    public static final OrderField2           LMT_PRICE_OFFSET           = new OrderField2("lmt price offset", FixTags.LMT_PRICE_OFFSET);
    public static final OrderField2           WORKING_INDICATOR          = new OrderField2("working indicator", FixTags.WORKING_INDICATOR);

    /**
     * Takes its name from the tag description itself instead of a literal.
     */
    public static final OrderField2           PRECISION                  = new OrderField2(FixTags.PRECISION.getName(), FixTags.PRECISION);
    public static final OrderField2           ALLOCATION_METHOD          = new OrderField2("allocation method", FixTags.ALLOCATION_METHOD);
    public static final OrderField2           ALLOCATION_PERCENTAGE      = new OrderField2("allocation percentage", FixTags.ALLOCATION_PERCENTAGE);
    public static final OrderField2           ORDER_SUBTYPE              = new OrderField2("order subtype", FixTags.ORDER_SUBTYPE);
    /**
     * Holds the raw string that OrderStatusSubscription.parseAlgoAttributes splits into a
     * name-to-value map.
     */
    public static final OrderField2           ALGO_ATTRIBUTES            = new OrderField2("algo attributes", FixTags.ALGO_ATTRIBUTES);
    public static final OrderField2           EDITABLE_FIELDS            = new OrderField2("editable fields", FixTags.EDITABLE_FIELDS);
    public static final OrderField2           USE_PRICE_MANAGEMENT_ALGO  = new OrderField2("use price management algo", FixTags.USE_PRICE_MANAGEMENT_ALGO);
    public static final OrderField2           MANUAL_ORDER_TIME          = new OrderField2("manual_order_time", FixTags.MANUAL_ORDER_TIME);
    public static final OrderField2           ORDER_DESCRIPTION          = new OrderField2("order_description", FixTags.ORDER_DESCRIPTION);
    public static final OrderField2           ORDER_DESCRIPTION_WITH_CONTRACT      = new OrderField2("order_description_with_contract", FixTags.ORDER_DESCRIPTION_WITH_CONTRACT);
    public static final OrderField2           ORDER_CURRENCY             = new OrderField2("order_currency", FixTags.ORDER_CURRENCY);
    public static final OrderField2           DECISION_MAKER             = new OrderField2("decision_maker", FixTags.DECISION_MAKER);
    public static final OrderField2           HAS_MANUAL_ORDER_TIME_UI   = new OrderField2("has_manual_order_time_ui", FixTags.HAS_MANUAL_ORDER_TIME_UI);
    public static final OrderField2           MUNI_COMPLIANCE_STR        = new OrderField2("muni_compliance_str", FixTags.MUNI_COMPLIANCE_STR);
    public static final OrderField2           ORDER_ORIGIN               = new OrderField2("order_origin", FixTags.ORDER_ORIGIN);
    public static final OrderField2           CHILDREN_ORDER_IDS         = new OrderField2("children_order_ids", FixTags.CHILDREN_ORDER_IDS);
    public static final OrderField2           EXIT_STRATEGY_CHART_DESCRIPTION      = new OrderField2("exit_strategy_chart_description", FixTags.EXIT_STRATEGY_CHART_DESCRIPTION);
    /**
     * A missing value is read as true by isLorreVikToolAvailable.
     */
    public static final OrderField2           EXIT_STRATEGY_TOOL_AVAILABILITY      = new OrderField2("exit_strategy_tool_availability", FixTags.EXIT_STRATEGY_TOOL_AVAILABILITY);
    /**
     * A missing value is read as true by isAllowDuplicateOpposite.
     */
    public static final OrderField2           ALLOW_DUPLICATE_OPPOSITE             = new OrderField2("allow_duplicate_opposite", FixTags.ALLOW_DUPLICATE_OPPOSITE);
    public static final OrderField2           ALGO_STRATEGY              = new OrderField2("algo_strategy", FixTags.ALGO_STRATEGY);
    public static final OrderField2           ALGO_STRATEGY_PARAMS       = new OrderField2("algo_strategy_params", FixTags.ALGO_STRATEGY_PARAMS);
    public static final OrderField2           TIF_DURATION               = new OrderField2("tif_duration", FixTags.TIF_DURATION);
    /**
     * A missing value is read as false by isEventTrading.
     */
    public static final OrderField2           IS_EVENT_TRADING           = new OrderField2("is_event_trading", FixTags.IS_EVENT_TRADING);

    /**
     * Public, so any code constructing an OrderField2 grows COLUMNS. Two columns with the same tag
     * would both be added to the order by populateOrder.
     */
    public static void addColumn(OrderField2 orderField) {
        OrderFields2.COLUMNS.add(orderField);
    }

    public static void populateOrder(MessageProxy msg, OrderStatusMessage order) {
        // Per the casts below, the map is keyed by Integer tag id and holds a VectorList of raw
        // string values for each tag.
        Hashtable esHashtable = FixParser.parseToMap(msg.getMessage());
        // The size is read once, so columns added while the loop runs are not visited.
        int columnCount = OrderFields2.COLUMNS.size();
        for(int i = 0; i < columnCount; ++i) {
            OrderField2 of = (OrderField2)OrderFields2.COLUMNS.get(i);
            VectorList elValue = (VectorList) esHashtable.get(Integer.valueOf(of.getId()));
            // A tag that is absent, or repeated (two values give size 2), is skipped entirely
            // rather than taking one of its values.
            if (elValue == null || elValue.size() != 1) continue;
            order.addField(of.createValue((String)elValue.get(0)));
        }
    }

}
