/*
 * Holds the static default column setup for the column chooser. It maps table type ids to the type
 * key used for defaults, and for each table type it maps column ids to integer resource values
 * read through AndroidResources. Both maps are built by static initializers, so resources must be
 * readable when the class is first loaded. It also checks whether a column belongs to a subtype's
 * default columns, as reported by the WebAppColumnsDescriptorWrapper singleton. It uses that check
 * to append the required instrument column, INSTRUMENT_T for TRADES and INSTRUMENT for other
 * subtypes, to a column list that lacks it.
 */
package atws.shared.columnchooser;

import atws.shared.ui.table.LayoutType;
import atws.shared.ui.table.TableColumn;

import column.WebAppColumnsDescriptorWrapper;

import app.ids.IntegerIds;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.resources.AndroidResources;


import utils.CommonUtils2;

public class ColumnChooserDefaults {
    /**
     * Most ids map to themselves; the exceptions are PARTITIONED_PORTFOLIO to PORTFOLIO,
     * OPTION_CHAIN to OPTION_CHAINS and MARKET_DATA_PANEL to CONTRACT.
     */
    public static final Map<String, String> typeAliases = buildTypeAliases();

    /**
     * Outer key is the table type and inner key the column id; the value is the integer resource
     * read for that column when the class initializes.
     */
    public static final Map<String, Map<String, Integer>> columnsByType = buildColumnsByType();
    
    /**
     * Serves only as a probe for columns.contains in injectRequiredColumnIfNeeded, so whether a
     * list counts as having it depends on WebAppColumn.equals.
     */
    public static final WebAppColumn instrumentColumn = new WebAppColumn("INSTRUMENT", LayoutType.EMPTY);

    /**
     * Same probe role as instrumentColumn, used only for the TRADES subtype.
     */
    public static final WebAppColumn instrumentTradeColumn = new WebAppColumn("INSTRUMENT_T", LayoutType.EMPTY);

    /**
     * Each call builds a new map; the static typeAliases field holds the one built at class load.
     */
    public static Map<String, String> buildTypeAliases() {
        Map<String, String> map = new HashMap<>();
        map.put("WATCHLIST", "WATCHLIST");
        map.put("IMPACT_WATCHLIST", "IMPACT_WATCHLIST");
        map.put("IMPACT_SEARCH_CONTRACTS_RECENT", "IMPACT_SEARCH_CONTRACTS_RECENT");
        map.put("IMPACT_SEARCH_CONTRACTS_RECENT_NO_ADD",
                "IMPACT_SEARCH_CONTRACTS_RECENT_NO_ADD");
        map.put("IMPACT_SEARCH_CONTRACTS_INDUSTRY",
                "IMPACT_SEARCH_CONTRACTS_INDUSTRY");
        map.put("IMPACT_SEARCH_CONTRACTS_INDUSTRY_NO_ADD",
                "IMPACT_SEARCH_CONTRACTS_INDUSTRY_NO_ADD");
        map.put("IMPACT_SEARCH_CONTRACTS_FOR_SWAP",
                "IMPACT_SEARCH_CONTRACTS_FOR_SWAP");
        map.put("IMPACT_SWAP_HOLDINGS_CONTRACTS",
                "IMPACT_SWAP_HOLDINGS_CONTRACTS");
        map.put("GLOBAL_SEARCH_CONTRACTS_RECENT",
                "GLOBAL_SEARCH_CONTRACTS_RECENT");
        map.put("GLOBAL_SEARCH_CONTRACTS_RECENT_NO_ADD",
                "GLOBAL_SEARCH_CONTRACTS_RECENT_NO_ADD");
        map.put("GLOBAL_SEARCH_CONTRACTS_INDUSTRY",
                "GLOBAL_SEARCH_CONTRACTS_INDUSTRY");
        map.put("GLOBAL_SEARCH_CONTRACTS_INDUSTRY_NO_ADD",
                "GLOBAL_SEARCH_CONTRACTS_INDUSTRY_NO_ADD");
        map.put("GLOBAL_SEARCH_CONTRACTS_FOR_SWAP",
                "GLOBAL_SEARCH_CONTRACTS_FOR_SWAP");
        map.put("GLOBAL_SWAP_HOLDINGS_CONTRACTS",
                "GLOBAL_SWAP_HOLDINGS_CONTRACTS");
        map.put("TRADES", "TRADES");
        map.put("ORDERS", "ORDERS");
        map.put("PORTFOLIO", "PORTFOLIO");
        // The partitioned portfolio shares the PORTFOLIO key, matching the substitution hasColumn
        // makes.
        map.put("PARTITIONED_PORTFOLIO", "PORTFOLIO");
        map.put("OPTION_CHAIN", "OPTION_CHAINS");
        map.put("OPTION_EXERCISE", "OPTION_EXERCISE");
        map.put("MARKET_DATA_PANEL", "CONTRACT");
        return map;
    }

    /**
     * Each call reads every resource again and builds new maps; the static columnsByType field
     * keeps the one built at class load.
     */
    public static Map<String, Map<String, Integer>> buildColumnsByType() {
        Map<String, Map<String, Integer>> map = new HashMap<>();

        // TRADES
        Map<String, Integer> trades = new HashMap<>();
        trades.put("ACTION_T", AndroidResources.getInteger(IntegerIds.trdAction));
        trades.put("AVG_PRICE_T", AndroidResources.getInteger(IntegerIds.trdAvgPrice));
        trades.put("COMMISSION", AndroidResources.getInteger(IntegerIds.trdCommission));
        trades.put("EXCHANGE", AndroidResources.getInteger(IntegerIds.trdExchange));
        trades.put("QTY", AndroidResources.getInteger(IntegerIds.trdQty));
        trades.put("INSTRUMENT_T", AndroidResources.getInteger(IntegerIds.trdInstrument));
        trades.put("TRADE_TIME", AndroidResources.getInteger(IntegerIds.trdTime));
        map.put("TRADES", trades);

        // ORDERS
        Map<String, Integer> orders = new HashMap<>();
        orders.put("ACTION", AndroidResources.getInteger(IntegerIds.ordAction));
        orders.put("ORDER_TYPE", AndroidResources.getInteger(IntegerIds.ordType));
        orders.put("LAST", AndroidResources.getInteger(IntegerIds.ordLast));
        orders.put("AVG_PRICE", AndroidResources.getInteger(IntegerIds.ordAvgPrice));
        orders.put("FILL_QTY", AndroidResources.getInteger(IntegerIds.ordFillQty));
        orders.put("AVG_PRICE", AndroidResources.getInteger(IntegerIds.ordAvgPrice));
        orders.put("INSTRUMENT", AndroidResources.getInteger(IntegerIds.ordInstrument));
        map.put("ORDERS", orders);

        //WATCHLIST
        int qsu = AndroidResources.getInteger(IntegerIds.quoteSize);
        Map<String, Integer> watchList = new HashMap<>();
        watchList.put("INSTRUMENT", AndroidResources.getInteger(IntegerIds.wlInstrument));
        watchList.put("LAST", AndroidResources.getInteger(IntegerIds.wlLast));
        watchList.put("LAST_SIZE", qsu);
        watchList.put("BID", qsu);
        watchList.put("BID_SIZE", qsu);
        watchList.put("ASK", qsu);
        watchList.put("ASK_SIZE", qsu);
        watchList.put("OPEN", qsu);
        watchList.put("CLOSE", qsu);
        watchList.put("HIGH", qsu);
        watchList.put("LOW", qsu);
        watchList.put("CHANGE", AndroidResources.getInteger(IntegerIds.wlChange));
        watchList.put("PCT_CHANGE", AndroidResources.getInteger(IntegerIds.wlPctChange));
        watchList.put("VOLUME", AndroidResources.getInteger(IntegerIds.wlVolume));
        watchList.put("AVG_PRICE", qsu);
        watchList.put("AVG_DAILY_VOLUME", qsu);
        watchList.put("DIV_YIELD", AndroidResources.getInteger(IntegerIds.wlDivYield));
        watchList.put("DIV_DATE", AndroidResources.getInteger(IntegerIds.wlDivDate));
        watchList.put("DIV_AMT", AndroidResources.getInteger(IntegerIds.wlDivAmount));
        watchList.put("DAYS_TO_LTD", AndroidResources.getInteger(IntegerIds.wlDaysToLtd));
        // A single resource value covers all four greek columns of the watchlist.
        int greek = AndroidResources.getInteger(IntegerIds.wlGreek);
        watchList.put("DELTA", greek);
        watchList.put("GAMMA", greek);
        watchList.put("THETA", greek);
        watchList.put("VEGA", greek);
        watchList.put("BID_EXCH_CODES", qsu);
        watchList.put("ASK_EXCH_CODES", qsu);
        watchList.put("LAST_EXCH_CODES", qsu);
        watchList.put("TIME_VALUE_PCT", AndroidResources.getInteger(IntegerIds.wlTimeValuePct));
        watchList.put("REALIZED_PL", AndroidResources.getInteger(IntegerIds.wlRealizedPl));
        watchList.put("UNREALIZED_PL_PCT", AndroidResources.getInteger(IntegerIds.wlUnrealizedPlPct));
        map.put("WATCHLIST", watchList);

        //PORTFOLIO
        Map<String, Integer> portfolio = new HashMap<>();
        portfolio.put("INSTRUMENT", AndroidResources.getInteger(IntegerIds.pfInstrument));
        portfolio.put("LAST", AndroidResources.getInteger(IntegerIds.pfLast));
        portfolio.put("LAST_SIZE", AndroidResources.getInteger(IntegerIds.pfLastSize));
        portfolio.put("BID", AndroidResources.getInteger(IntegerIds.pfBid));
        portfolio.put("BID_SIZE", AndroidResources.getInteger(IntegerIds.pfBidSize));
        portfolio.put("ASK", AndroidResources.getInteger(IntegerIds.pfAsk));
        portfolio.put("ASK_SIZE", AndroidResources.getInteger(IntegerIds.pfAskSize));
        portfolio.put("OPEN", AndroidResources.getInteger(IntegerIds.pfOpen));
        portfolio.put("CLOSE", AndroidResources.getInteger(IntegerIds.pfClose));
        portfolio.put("HIGH", AndroidResources.getInteger(IntegerIds.pfHigh));
        portfolio.put("LOW", AndroidResources.getInteger(IntegerIds.pfLow));
        portfolio.put("CHANGE", AndroidResources.getInteger(IntegerIds.pfChange));
        portfolio.put("PCT_CHANGE", AndroidResources.getInteger(IntegerIds.pfPctChange));
        portfolio.put("AVG_DAILY_VOLUME", AndroidResources.getInteger(IntegerIds.pfAvgDailyVolume));
        portfolio.put("DIV_YIELD", AndroidResources.getInteger(IntegerIds.pfDivYield));
        portfolio.put("DIV_DATE", AndroidResources.getInteger(IntegerIds.pfDivDate));
        portfolio.put("DIV_AMT", AndroidResources.getInteger(IntegerIds.pfDivAmount));
        portfolio.put("DAYS_TO_LTD", AndroidResources.getInteger(IntegerIds.pfDaysToLtd));
        int pfGreek = AndroidResources.getInteger(IntegerIds.pfGreek);
        portfolio.put("DELTA", pfGreek);
        portfolio.put("GAMMA", pfGreek);
        portfolio.put("THETA", pfGreek);
        portfolio.put("VEGA", pfGreek);
        // The three exchange-code columns reuse the portfolio last-size value instead of a
        // resource of their own.
        portfolio.put("BID_EXCH_CODES", AndroidResources.getInteger(IntegerIds.pfLastSize));
        portfolio.put("ASK_EXCH_CODES", AndroidResources.getInteger(IntegerIds.pfLastSize));
        portfolio.put("LAST_EXCH_CODES", AndroidResources.getInteger(IntegerIds.pfLastSize));
        // The time-value column reads the watchlist resource here, and the partitioned portfolio
        // and option chain maps do the same.
        portfolio.put("TIME_VALUE_PCT", AndroidResources.getInteger(IntegerIds.wlTimeValuePct));
        portfolio.put("REALIZED_PL", AndroidResources.getInteger(IntegerIds.pfRealizedPl));
        portfolio.put("UNREALIZED_PL", AndroidResources.getInteger(IntegerIds.pfUnrealizedPl));
        portfolio.put("UNREALIZED_PL_PCT", AndroidResources.getInteger(IntegerIds.pfUnrealizedPlPct));
        portfolio.put("DAILY_PL", AndroidResources.getInteger(IntegerIds.pfUnrealizedPlPct));
        portfolio.put("MARKET_VALUE", AndroidResources.getInteger(IntegerIds.pfMarketValue));
        portfolio.put("AVG_PRICE", AndroidResources.getInteger(IntegerIds.pfAvgPrice));
        portfolio.put("VOLUME", AndroidResources.getInteger(IntegerIds.pfVolume));
        portfolio.put("COST_BASIS", AndroidResources.getInteger(IntegerIds.pfCostBasis));
        portfolio.put("POSITION", AndroidResources.getInteger(IntegerIds.pfPosition));
        map.put("PORTFOLIO", portfolio);

        //PARTITIONED_PORTFOLIO
        Map<String, Integer> poPortfolio = new HashMap<>();
        poPortfolio.put("INSTRUMENT", AndroidResources.getInteger(IntegerIds.ppInstrument));
        poPortfolio.put("LAST", AndroidResources.getInteger(IntegerIds.ppLast));
        poPortfolio.put("LAST_SIZE", AndroidResources.getInteger(IntegerIds.ppLastSize));
        poPortfolio.put("BID", AndroidResources.getInteger(IntegerIds.ppBid));
        poPortfolio.put("BID_SIZE", AndroidResources.getInteger(IntegerIds.ppBidSize));
        poPortfolio.put("ASK", AndroidResources.getInteger(IntegerIds.ppAsk));
        poPortfolio.put("ASK_SIZE", AndroidResources.getInteger(IntegerIds.ppAskSize));
        poPortfolio.put("OPEN", AndroidResources.getInteger(IntegerIds.ppOpen));
        poPortfolio.put("CLOSE", AndroidResources.getInteger(IntegerIds.ppClose));
        poPortfolio.put("HIGH", AndroidResources.getInteger(IntegerIds.ppHigh));
        poPortfolio.put("LOW", AndroidResources.getInteger(IntegerIds.ppLow));
        poPortfolio.put("CHANGE", AndroidResources.getInteger(IntegerIds.ppChange));
        poPortfolio.put("PCT_CHANGE", AndroidResources.getInteger(IntegerIds.ppPctChange));
        poPortfolio.put("AVG_DAILY_VOLUME", AndroidResources.getInteger(IntegerIds.ppAvgDailyVolume));
        poPortfolio.put("DIV_YIELD", AndroidResources.getInteger(IntegerIds.ppDivYield));
        poPortfolio.put("DIV_DATE", AndroidResources.getInteger(IntegerIds.ppDivDate));
        poPortfolio.put("DIV_AMT", AndroidResources.getInteger(IntegerIds.ppDivAmount));
        poPortfolio.put("DAYS_TO_LTD", AndroidResources.getInteger(IntegerIds.pfDaysToLtd));
        int ppGreek = AndroidResources.getInteger(IntegerIds.pfGreek);
        poPortfolio.put("DELTA", ppGreek);
        poPortfolio.put("GAMMA", ppGreek);
        poPortfolio.put("THETA", ppGreek);
        poPortfolio.put("VEGA", ppGreek);
        poPortfolio.put("BID_EXCH_CODES", AndroidResources.getInteger(IntegerIds.ppLastSize));
        poPortfolio.put("ASK_EXCH_CODES", AndroidResources.getInteger(IntegerIds.ppLastSize));
        poPortfolio.put("LAST_EXCH_CODES", AndroidResources.getInteger(IntegerIds.ppLastSize));
        poPortfolio.put("TIME_VALUE_PCT", AndroidResources.getInteger(IntegerIds.wlTimeValuePct));
        poPortfolio.put("REALIZED_PL", AndroidResources.getInteger(IntegerIds.ppRealizedPl));
        poPortfolio.put("UNREALIZED_PL", AndroidResources.getInteger(IntegerIds.ppUnrealizedPl));
        poPortfolio.put("UNREALIZED_PL_PCT", AndroidResources.getInteger(IntegerIds.pfUnrealizedPlPct));
        poPortfolio.put("DAILY_PL", AndroidResources.getInteger(IntegerIds.ppDailyPl));
        poPortfolio.put("MARKET_VALUE", AndroidResources.getInteger(IntegerIds.ppMarketValue));
        poPortfolio.put("AVG_PRICE", AndroidResources.getInteger(IntegerIds.ppAvgPrice));
        poPortfolio.put("VOLUME", AndroidResources.getInteger(IntegerIds.ppVolume));
        poPortfolio.put("COST_BASIS", AndroidResources.getInteger(IntegerIds.ppCostBasis));
        poPortfolio.put("POSITION", AndroidResources.getInteger(IntegerIds.pfPosition));
        map.put("PARTITIONED_PORTFOLIO", poPortfolio);

        //OPTION_EXERCISE
        Map<String, Integer> optionExercise = new HashMap<>();
        optionExercise.put("INSTRUMENT", AndroidResources.getInteger(IntegerIds.oeInstrument));
        optionExercise.put("POSITION", AndroidResources.getInteger(IntegerIds.pfPosition));
        optionExercise.put("DELTA", AndroidResources.getInteger(IntegerIds.pfGreek));
        optionExercise.put("DIV_AMT", AndroidResources.getInteger(IntegerIds.ppDivAmount));
        optionExercise.put("DIV_DATE", AndroidResources.getInteger(IntegerIds.ppDivDate));
        optionExercise.put("IN_THE_MONEY", AndroidResources.getInteger(IntegerIds.quoteSize));
        optionExercise.put("OPTIMAL_ACTION", AndroidResources.getInteger(IntegerIds.pfAsk));
        optionExercise.put("TOTAL_BENEFITS", AndroidResources.getInteger(IntegerIds.ppAsk));
        map.put("OPTION_EXERCISE", optionExercise);

        //OPTION_CHAIN
        Map<String, Integer> optionChain = new HashMap<>();
        int optionChainPrice = AndroidResources.getInteger(IntegerIds.optionPrice);
        optionChain.put("POSITION", AndroidResources.getInteger(IntegerIds.pfPosition));
        optionChain.put("TIME_VALUE_PCT", AndroidResources.getInteger(IntegerIds.wlTimeValuePct));
        optionChain.put("LAST_CHANGE_PRICE", optionChainPrice);
        optionChain.put("ASK_PRICE_SIZE", optionChainPrice);
        optionChain.put("BID_PRICE_SIZE", optionChainPrice);
        optionChain.put("OPTION_OPEN_INTEREST", optionChainPrice);
        optionChain.put("DELTA", optionChainPrice);
        optionChain.put("GAMMA", optionChainPrice);
        optionChain.put("THETA", optionChainPrice);
        optionChain.put("VEGA", optionChainPrice);
        map.put("OPTION_CHAIN", optionChain);

        return map;
    }

    /**
     * Returns the shared static map itself, so a change made by one caller is seen by all the
     * others.
     */
    public static Map<String, String> getTypeAliases() {
        return typeAliases;
    }

    /**
     * Returns the shared static map of maps itself; neither the outer map nor the inner maps are
     * copied.
     */
    public static Map<String, Map<String, Integer>> getColumnsByType() {
        return columnsByType;
    }

    /**
     * Returns false when the descriptor wrapper singleton is absent or reports no default columns
     * for the subtype. The column id is upper-cased before matching, so "instrument" matches
     * "INSTRUMENT", and it must be non-null because toUpperCase is called on it.
     */
    public static boolean hasColumn(String subtype, String columnId) {
        boolean ret = false;
        // A partitioned portfolio is checked against the PORTFOLIO default columns because the
        // descriptor wrapper is queried by that key.
        subtype = CommonUtils2.equalObjects(subtype, "PARTITIONED_PORTFOLIO")
                ? "PORTFOLIO"
                : subtype;
        WebAppColumnsDescriptorWrapper wrapper = WebAppColumnsDescriptorWrapper.getInstance();
        List<String> columnIds = wrapper != null ? wrapper.getDefaultColumns(subtype) : null;
        if (CommonUtils2.isNotEmptyCollection(columnIds)) {
            ret = columnIds.contains(columnId.toUpperCase());
        }
        return ret;
    }

    /**
     * Mutates the caller's list, so it must accept add, and it does nothing when the list is
     * reported empty. A column is appended only when it is absent and is part of the subtype's
     * defaults. For example, with subtype TRADES, a list without INSTRUMENT_T and defaults that
     * include it, a new INSTRUMENT_T column laid out by LayoutType.forId("TRADES") is added at the
     * end and the event is logged with the caller's name.
     */
    public static void injectRequiredColumnIfNeeded(List<TableColumn> columns, String subtype, String caller) {
        if (CommonUtils2.isEmptyCollection(columns)) {
            return;
        }
        if (CommonUtils2.equalObjects("TRADES", subtype)) {
            // For "TRADES" in columns we must have "INSTRUMENT_T"
            if (!columns.contains(instrumentTradeColumn) && hasColumn(subtype, "INSTRUMENT_T")) {
                columns.add(new WebAppColumn("INSTRUMENT_T", LayoutType.forId(subtype)));
                String errorMessage = String.format("%s.injectRequiredColumnIfNeeded:in \"%s\"" +
                        "is missing mandatory column \"%s\", injected", caller, subtype, "INSTRUMENT_T");
                CommonUtils2.logMessageWithFlag(errorMessage, true);
            }
        } else {
            // Any other subtype must have "INSTRUMENT"
            if (!columns.contains(instrumentColumn) && hasColumn(subtype, "INSTRUMENT")) {
                // The layout comes from the subtype as given, so PARTITIONED_PORTFOLIO is checked
                // against PORTFOLIO defaults but laid out with its own id.
                columns.add(new WebAppColumn("INSTRUMENT", LayoutType.forId(subtype)));
                String errorMessage = String.format("%s->injectRequiredColumnIfNeeded:in \"%s\"" +
                        "is missing mandatory column \"%s\", injected", caller, subtype, "INSTRUMENT");
                CommonUtils2.logMessageWithFlag(errorMessage, true);
            }
        }
    }

    /**
     * A null descriptor yields a null id and so false; only the two instrument ids INSTRUMENT and
     * INSTRUMENT_T return true.
     */
    public static boolean isInstrumentDescriptor(WebAppColumnsDescriptorWrapper.ColumnDescriptor columnDescriptor) {
        String descriptorId = columnDescriptor != null ? columnDescriptor.getId() : null;
        return CommonUtils2.equalObjects(descriptorId, "INSTRUMENT")
                || CommonUtils2.equalObjects(descriptorId, "INSTRUMENT_T");
    }
}
