/*
 * Describes each market-data row of the contract details screen: its market-data flag, label
 * resource, three rendering switches and how its string value is read from a Record. The static
 * lists group rows per instrument kind, and createFlagsList turns such a list into a FlagSet of
 * requested market-data flags. The margin rows share one flag and read nested JSON from the
 * record's margin info. Their visibleInUI overrides check each other, so that when the long and
 * short values are equal only the combined row shows, and otherwise the separate long and short
 * rows show. The static block appends the margin rows to the stock, futures and option lists only
 * when margin info is an allowed feature.
 */
package atws.activity.contractdetails2;

import atws.app.R;

import control.AllowedFeatures;
import control.Record;

import app.columnids.FlagSet;
import app.columnids.MarketField;

import utils.CommonUtils2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Market data fields shown in contract details.
 * For each field the following is defined:
 * - market data field id
 * - field label resource id
 * - field visibility condition
 * - field value taken from the record
 */
public enum ContractDetailsMarketField {

    /**
     * The three-argument constructor turns coloring on, leaves price rendering off and keeps
     * background coloring on.
     */
    VOLUME(MarketField.VOLUME.intValue(), R.string.TODAY_LONG, true) {
        @Override
        public String recordValue(Record record) {
            return record.getVolume();
        }
    },
    AVG_DAILY_VOLUME(MarketField.AVG_VOLUME.intValue(), R.string.AVERAGE_LONG, true) {
        @Override
        public String recordValue(Record record) {
            return record.getAvgVolume();
        }
    },
    /**
     * The five-argument form sets coloring, price rendering and background coloring all to true,
     * so only OPEN and CLOSE get price rendering.
     */
    OPEN(MarketField.OPEN.intValue(), R.string.OPEN_LABEL_LONG, true, true, true) {
        @Override
        public String recordValue(Record record) {
            return record.getOpen();
        }
    },
    CLOSE(MarketField.CLOSE.intValue(), R.string.CLOSE_LABEL_LONG, true, true, true) {
        @Override
        public String recordValue(Record record) {
            return record.close();
        }
    },
    /**
     * The two-argument constructor gives no coloring, no price rendering and background coloring
     * on.
     */
    EPS(MarketField.EPS.intValue(), R.string.EPS_LABEL) {
        @Override
        public String recordValue(Record record) {
            return record.getEarningsPerShare();
        }
    },
    PE(MarketField.PE.intValue(), R.string.PE_LABEL) {
        @Override
        public String recordValue(Record record) {
            return record.getPeRatio();
        }
    },
    OPT_IMPL_VOL(MarketField.IMPLIED_VOLATILITY.intValue(), R.string.IMP_VOL) {
        @Override
        public String recordValue(Record record) {
            return record.getImpliedVolatility();
        }
    },
    HISTORIC_VOL(MarketField.HISTORICAL_VOLATILITY.intValue(), R.string.HIST_VOL) {
        @Override
        public String recordValue(Record record) {
            return record.getHistoricalVolatility();
        }
    },
    HIGH_52_WEEK(MarketField.WEEK_52_HIGH.intValue(), R.string.HIGH_52) {
        @Override
        public String recordValue(Record record) {
            return record.getWeek52High();
        }
    },
    LOW_52_WEEK(MarketField.WEEK_52_LOW.intValue(), R.string.LOW_52) {
        @Override
        public String recordValue(Record record) {
            return record.getWeek52Low();
        }
    },
    HIGH(MarketField.HIGH.intValue(), R.string.HIGH) {
        @Override
        public String recordValue(Record record) {
            return record.getHigh();
        }
    },
    LOW(MarketField.LOW.intValue(), R.string.LOW) {
        @Override
        public String recordValue(Record record) {
            return record.getLow();
        }
    },
    DIVIDEND(MarketField.DIVIDEND.intValue(), R.string.DIVIDEND) {
        @Override
        public String recordValue(Record record) {
            return record.dividend();
        }
    },
    DIVIDEND_YIELD(MarketField.DIVIDEND_YIELD.intValue(), R.string.DIVIDEND_YIELD_LABEL) {
        @Override
        public String recordValue(Record record) {
            return record.getDividendYield();
        }
    },
    IV_LAST(MarketField.IV_LAST.intValue(), R.string.IV_LAST) {
        @Override
        public String recordValue(Record record) {
            return record.ivLast();
        }
    },
    EX_DATE(MarketField.EX_DATE.intValue(), R.string.EX_DATE) {
        @Override
        public String recordValue(Record record) {
            return record.getExDividendDate();
        }
    },
    DELTA_GREEK(MarketField.DELTA.intValue(), R.string.DELTA_LABEL) {
        @Override
        public String recordValue(Record record) {
            return record.getDelta();
        }
    },
    GAMMA_GREEK(MarketField.GAMMA.intValue(), R.string.GAMMA_LABEL) {
        @Override
        public String recordValue(Record record) {
            return record.getGamma();
        }
    },
    THETA_GREEK(MarketField.THETA.intValue(), R.string.THETA_LABEL) {
        @Override
        public String recordValue(Record record) {
            return record.getTheta();
        }
    },
    VEGA_GREEK(MarketField.VEGA.intValue(), R.string.VEGA_LABEL) {
        @Override
        public String recordValue(Record record) {
            return record.getVega();
        }
    },
    /**
     * Reads the record's public marketCap field directly rather than through a getter.
     */
    MKT_CAP(MarketField.MARKET_CAP.intValue(), R.string.MKT_CAP, true) {
        @Override
        public String recordValue(Record record) {
            return record.marketCap;
        }
    },
    /**
     * All six margin rows pass the same MARGINS flag and turn every rendering switch off; they are
     * told apart only by the JSON keys given to getMarginData.
     */
    MARGIN_INITIAL(MarketField.MARGINS.intValue(), R.string.MARGIN_INITIAL, false, false, false) {
        @Override
        public String recordValue(Record r) {
            return getMarginData(r, MARGIN_TYPE_POS, MARGIN_TYPE_INITIAL);
        }

        // With long "1,000", short "1,000" and combined "1,000", this returns true while both
        // split rows return false, because their rules need the combined value empty or long and
        // short to differ.
        @Override
        public boolean visibleInUI(Record record) {
            // Requires the long and short initial margins to be equal
            return CommonUtils2.isNotEmpty(MARGIN_INITIAL.recordValue(record)) && CommonUtils2.equalStrings(
                    MARGIN_INITIAL_LONG.recordValue(record), MARGIN_INITIAL_SHORT.recordValue(record));
        }

        @Override
        public FieldType fieldType() {
            return FieldType.MARGIN_DATA;
        }
    },
    MARGIN_INITIAL_SHORT(MarketField.MARGINS.intValue(), R.string.MARGIN_INITIAL_SHORT, false, false, false) {
        @Override
        public String recordValue(Record r) {
            return getMarginData(r, MARGIN_TYPE_SHORT_POS, MARGIN_TYPE_INITIAL);
        }

        // Acts as the complement of MARGIN_INITIAL's rule: with long "1,000" and short "2,000" the
        // combined row hides and this row shows. When the combined value is empty, both split rows
        // show even if their values are equal.
        @Override
        public boolean visibleInUI(Record record) {
            final String shortValue = MARGIN_INITIAL_SHORT.recordValue(record);
            return CommonUtils2.isNotEmpty(shortValue)
                    && (CommonUtils2.isEmptyText(MARGIN_INITIAL.recordValue(record))
                    || !CommonUtils2.equalStrings(MARGIN_INITIAL_LONG.recordValue(record), shortValue));
        }

        @Override
        public FieldType fieldType() {
            return FieldType.MARGIN_DATA;
        }
    },
    MARGIN_INITIAL_LONG(MarketField.MARGINS.intValue(), R.string.MARGIN_INITIAL_LONG, false, false, false) {
        @Override
        public String recordValue(Record r) {
            return getMarginData(r, MARGIN_TYPE_LONG_POS, MARGIN_TYPE_INITIAL);
        }

        @Override
        public boolean visibleInUI(Record record) {
            final String longValue = MARGIN_INITIAL_LONG.recordValue(record);
            return CommonUtils2.isNotEmpty(longValue)
                    && (CommonUtils2.isEmptyText(MARGIN_INITIAL.recordValue(record))
                    || !CommonUtils2.equalStrings(longValue, MARGIN_INITIAL_SHORT.recordValue(record)));
        }

        @Override
        public FieldType fieldType() {
            return FieldType.MARGIN_DATA;
        }
    },
    /**
     * The maintenance rows repeat the initial-margin visibility scheme with the maintenance key in
     * place of the initial key.
     */
    MARGIN_MAINTENANCE(MarketField.MARGINS.intValue(), R.string.MARGIN_MAINTENANCE, false, false, false) {
        @Override
        public String recordValue(Record r) {
            return getMarginData(r, MARGIN_TYPE_POS, MARGIN_TYPE_MAINTENANCE);
        }

        @Override
        public boolean visibleInUI(Record record) {
            return CommonUtils2.isNotEmpty(MARGIN_MAINTENANCE.recordValue(record)) &&
                    CommonUtils2.equalStrings(MARGIN_MAINTENANCE_LONG.recordValue(record), MARGIN_MAINTENANCE_SHORT.recordValue(record));
        }

        @Override
        public FieldType fieldType() {
            return FieldType.MARGIN_DATA;
        }
    },
    MARGIN_MAINTENANCE_SHORT(MarketField.MARGINS.intValue(), R.string.MARGIN_MAINTENANCE_SHORT, false, false, false) {
        @Override
        public String recordValue(Record r) {
            return getMarginData(r, MARGIN_TYPE_SHORT_POS, MARGIN_TYPE_MAINTENANCE);
        }

        @Override
        public boolean visibleInUI(Record record) {
            final String shortValue = MARGIN_MAINTENANCE_SHORT.recordValue(record);
            return CommonUtils2.isNotEmpty(shortValue) && (CommonUtils2.isEmptyText(MARGIN_MAINTENANCE.recordValue(record))
                    || !CommonUtils2.equalStrings(MARGIN_MAINTENANCE_LONG.recordValue(record), shortValue));
        }

        @Override
        public FieldType fieldType() {
            return FieldType.MARGIN_DATA;
        }
    },
    MARGIN_MAINTENANCE_LONG(MarketField.MARGINS.intValue(), R.string.MARGIN_MAINTENANCE_LONG, false, false, false) {
        @Override
        public String recordValue(Record r) {
            return getMarginData(r, MARGIN_TYPE_LONG_POS, MARGIN_TYPE_MAINTENANCE);
        }

        @Override
        public boolean visibleInUI(Record record) {
            final String longValue = MARGIN_MAINTENANCE_LONG.recordValue(record);
            return CommonUtils2.isNotEmpty(longValue) && (
                    CommonUtils2.isEmptyText(MARGIN_MAINTENANCE.recordValue(record)) ||
                            !CommonUtils2.equalStrings(longValue, MARGIN_MAINTENANCE_SHORT.recordValue(record)));
        }

        @Override
        public FieldType fieldType() {
            return FieldType.MARGIN_DATA;
        }
    },
    /**
     * Carries flag 0, label 0 and a null value; createFlagsList skips it, so it never adds a flag
     * to a subscription.
     */
    GAP_FILLER(0, 0) {
        @Override
        public String recordValue(Record record) {
            return null;
        }
    }
    ;

    /**
     * Only the six margin constants override fieldType to return MARGIN_DATA; every other row
     * stays REGULAR.
     */
    public enum FieldType {REGULAR, MARGIN_DATA}

    /**
     * Can return null: GAP_FILLER always does, and the margin rows do when the record has no
     * margin info or no object for their position key.
     */
    public abstract String recordValue(Record record);

    // Override this method to specify the field value visibility
    public boolean visibleInUI(Record record) {
        // Only the margin constants override this, so every other row is shown whatever the record
        // holds.
        return true;
    }

    public FieldType fieldType() {
        return FieldType.REGULAR;
    }

    private final int m_labelResourceId;
    private final int m_mktDataFlag;
    private final boolean m_supportColoring;
    private final boolean m_supportBackgroundColoring;
    private final boolean m_supportPriceRendering;

    /**
     * Field initializers run in textual order before the static block, so the copies below take
     * the lists as they are before any margin rows are added.
     */
    public static final List<ContractDetailsMarketField> CFD_FLAGS = new ArrayList<>(Arrays.asList(
            OPEN, CLOSE, HIGH_52_WEEK, LOW_52_WEEK, VOLUME, AVG_DAILY_VOLUME, IV_LAST, MKT_CAP, EPS, PE,
            DIVIDEND, DIVIDEND_YIELD, HISTORIC_VOL));
    /**
     * A separate copy, so the margin rows added to STK_FLAGS leave CFD_FLAGS unchanged.
     */
    public static final List<ContractDetailsMarketField> STK_FLAGS = new ArrayList<>(CFD_FLAGS);
    public static final List<ContractDetailsMarketField> STK_CFD_TOP_FLAG = new ArrayList<>(Arrays.asList(HISTORIC_VOL));

    public static final List<ContractDetailsMarketField> IND_FLAGS = new ArrayList<>(Arrays.asList(OPEN, CLOSE, OPT_IMPL_VOL, HISTORIC_VOL, LOW_52_WEEK, HIGH_52_WEEK));
    public static final List<ContractDetailsMarketField> IND_TOP_FLAG = new ArrayList<>(Arrays.asList(HISTORIC_VOL));

    public static final List<ContractDetailsMarketField> FUT_FLAGS = new ArrayList<>(Arrays.asList(OPEN, CLOSE, VOLUME, IV_LAST, HISTORIC_VOL));
    public static final List<ContractDetailsMarketField> FUT_TOP_FLAG = new ArrayList<>();

    public static final List<ContractDetailsMarketField> FOP_BAG_FLAGS = new ArrayList<>(Arrays.asList(VOLUME, AVG_DAILY_VOLUME, OPEN, CLOSE, GAMMA_GREEK, DELTA_GREEK, THETA_GREEK, VEGA_GREEK));
    /**
     * Copied for the same reason: margin rows are added to OPT, while FOP_BAG_FLAGS stays without
     * them.
     */
    public static final List<ContractDetailsMarketField> OPT = new ArrayList<>(FOP_BAG_FLAGS);
    public static final List<ContractDetailsMarketField> OPT_FOP_BAG_TOP_FLAG = new ArrayList<>(Arrays.asList(DELTA_GREEK));

    public static final List<ContractDetailsMarketField> WAR_IOPT_FLAGS = new ArrayList<>(Arrays.asList(OPEN, CLOSE, VOLUME, AVG_DAILY_VOLUME));
    public static final List<ContractDetailsMarketField> WAR_IOPT_TOP_FLAG = new ArrayList<>();

    public static final List<ContractDetailsMarketField> CASH_CMDY_FLAGS = new ArrayList<>(Arrays.asList(HIGH, LOW, CLOSE));
    public static final List<ContractDetailsMarketField> CASH_CMDY_TOP_FLAG = new ArrayList<>(Arrays.asList(CLOSE));

    /**
     * Each margin kind is listed as combined, then short, then long; the appended lists keep this
     * order.
     */
    public static final List<ContractDetailsMarketField> MARGIN_FLAGS = new ArrayList<>(Arrays.asList(MARGIN_INITIAL,
            MARGIN_INITIAL_SHORT, MARGIN_INITIAL_LONG, MARGIN_MAINTENANCE, MARGIN_MAINTENANCE_SHORT, MARGIN_MAINTENANCE_LONG));

    static {
        // Evaluated once, when the enum class is initialized; the lists do not change if the
        // feature check would later give a different answer.
        if (AllowedFeatures.isMarginInfo()) {
            // Add fields with Margin Information Data
            STK_FLAGS.addAll(MARGIN_FLAGS);
            FUT_FLAGS.addAll(MARGIN_FLAGS);
            OPT.addAll(MARGIN_FLAGS);
        }
    }

    public boolean supportBackgroundColoring() {
        return m_supportBackgroundColoring;
    }

    public boolean supportPriceRendering() {
        return m_supportPriceRendering;
    }

    public boolean supportColoring() {
        return m_supportColoring;
    }

    public int mktDataFlag() {
        return m_mktDataFlag;
    }

    public int labelResourceId() {
        return m_labelResourceId;
    }

    /**
     * Defaults to no coloring, no price rendering and background coloring on.
     */
    ContractDetailsMarketField(int fieldId, int labelResourceId) {
        this(fieldId, labelResourceId, false, false, true);
    }

    ContractDetailsMarketField(int fieldId, int labelResourceId, boolean supportColoring) {
        this(fieldId, labelResourceId, supportColoring, false, true);
    }

    ContractDetailsMarketField(int fieldId, int labelResourceId, boolean supportColoring, boolean supportPriceRendering, boolean supportBackgroundColoring) {
        m_mktDataFlag = fieldId;
        m_labelResourceId = labelResourceId;
        m_supportColoring = supportColoring;
        m_supportBackgroundColoring = supportBackgroundColoring;
        m_supportPriceRendering = supportPriceRendering;
    }

    /**
     * Walks the list in order and adds each row's flag. For FUT_FLAGS with margins it adds the
     * flags of OPEN, CLOSE, VOLUME, IV_LAST and HISTORIC_VOL, then the MARGINS flag six times. An
     * empty list gives an empty FlagSet, and a null list throws NullPointerException in the loop.
     */
    public static FlagSet createFlagsList(List<ContractDetailsMarketField> fields) {
        FlagSet flags = new FlagSet();
        for (ContractDetailsMarketField field : fields) {
            // Enum equality is identity, so this removes only the GAP_FILLER constant itself.
            if (!field.equals(GAP_FILLER)) {
                flags.add(field.mktDataFlag());
            }
        }
        return flags;
    }

    // Margin Data specific fields

    private static String getMarginData(Record r, String positionType, String marginType) {
        // The margin info holds one object per position key ("x", "s" or "l"), and each of those
        // holds margin strings under "i" or "m". The method returns null when either level is
        // missing.
        final JSONObject marginsJson = r.getMarginInfo();
        if (marginsJson != null) {
            JSONObject positionJson = marginsJson.optJSONObject(positionType);
            if (positionJson != null) {
                // org.json's optString returns an empty string rather than null when the key is
                // absent, so callers must treat both null and empty as "no value".
                return positionJson.optString(marginType);
            }
        }
        return null;
    }

    /**
     * Returns null when the record has no margin info, and an empty string when the info has no
     * "h" entry.
     */
    public static String getMarginHeader(Record r) {
        final JSONObject marginsJson = r.getMarginInfo();
        if (marginsJson != null) {
            return marginsJson.optString("h"); // Text header
        }
        return null;
    }

    private static final String MARGIN_TYPE_POS = "x"; // Position Margin
    private static final String MARGIN_TYPE_SHORT_POS = "s"; // Position Margin - Short
    private static final String MARGIN_TYPE_LONG_POS = "l"; // Position Margin - Long
    private static final String MARGIN_TYPE_INITIAL = "i"; // Initial Margin
    private static final String MARGIN_TYPE_MAINTENANCE = "m"; // Maintenance Margin
}
