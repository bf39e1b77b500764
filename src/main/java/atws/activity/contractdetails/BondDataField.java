package atws.activity.contractdetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import app.columnids.FlagSet;
import app.message.IntStringMap;
import app.text.tags.FixTags;

import atws.app.R;

import control.Record;

/**
 * A bond field of the contract details: its label, its icon (for a feature shown as a picture) and
 * the market data field that carries its value.
 */
public enum BondDataField {
    ISSUER(R.string.ISSUER, FixTags.BOND_ISSUER.getId()),
    COUPON(R.string.COUPON, FixTags.BOND_COUPON.getId()),
    MATURITY(R.string.MATURITY, FixTags.BOND_MATURITY.getId()),
    ISSUE_DATE(R.string.ISSUE_DATE, FixTags.ISSUE_DATE.getId()),
    RATING(R.string.CREDIT_RATING, FixTags.BOND_RATING.getId()),
    BOND_TYPE(R.string.BOND_TYPE, FixTags.BOND_TYPE.getId()),
    DEBT_CLASS(R.string.DEBT_CLASS, FixTags.DEBT_CLASS.getId()),
    SECTOR(R.string.SECTOR, FixTags.SECTOR.getId()),
    CURRENCY(R.string.CURRENCY, FixTags.CURRENCY.getId()),
    ISIN(R.string.ISIN, FixTags.ISIN.getId()),
    CUSIP(R.string.CUSIP, FixTags.CUSIP.getId()),
    CURRENT_YIELD(R.string.CURRENT_YIELD, FixTags.BOND_CURRENT_YIELD.getId()),
    YIELD_TO_MATURITY(R.string.YIELD_TO_MATURITY, FixTags.BOND_YIELD_TO_MATURITY.getId()),
    ACCRUED_INTEREST(R.string.ACCRUED_INTEREST, FixTags.BOND_ACCRUED_INTEREST.getId()),
    PRINCIPAL(R.string.PRINCIPAL, FixTags.BOND_PRINCIPAL.getId()),
    SPREAD(R.string.SPREAD, FixTags.BOND_SPREAD.getId()),
    NEXT_OPTION(R.string.NEXT_CALL_DATE, FixTags.BOND_CALL_DATE.getId()),
    CALLABLE(R.string.CALLABLE, R.drawable.ic_checkmark, FixTags.CALLABLE_TAG.getId()),
    CONVERTIBLE(R.string.CONVERTIBLE, R.drawable.ic_checkmark, FixTags.CONVERTIBLE_TAG.getId()),
    PERPETUAL(R.string.PERPETUAL, R.drawable.ic_checkmark, FixTags.PERPETUAL_TAG.getId()),
    FLOATING(R.string.FLOATING_RATE, R.drawable.ic_checkmark, FixTags.FLOATING_TAG.getId());

    public static final Set<BondDataField> EXCLUDE_NEXT_OPTION = Collections.singleton(NEXT_OPTION);

    public static final List<BondDataField> ORDER_ENTRY_DESCRIPTION = Collections.unmodifiableList(Arrays.asList(ISSUER, COUPON, MATURITY, RATING));
    public static final List<BondDataField> FEATURES = Collections.unmodifiableList(Arrays.asList(CALLABLE, CONVERTIBLE, PERPETUAL, FLOATING));
    public static final List<BondDataField> CONTRACT_DETAILS_4_FEATURES = FEATURES;
    public static final List<BondDataField> GENERAL_REDUCED = Collections.unmodifiableList(Arrays.asList(CURRENT_YIELD, YIELD_TO_MATURITY));
    public static final List<BondDataField> GENERAL_EXTENDED = Collections.unmodifiableList(Arrays.asList(CURRENT_YIELD, YIELD_TO_MATURITY, ACCRUED_INTEREST, PRINCIPAL, SPREAD));

    private static final List<BondDataField> DESCRIPTION_REDUCED = Arrays.asList(ISSUER, COUPON, MATURITY, RATING, NEXT_OPTION);
    private static final List<BondDataField> DESCRIPTION_EXTENDED = Arrays.asList(ISSUER, COUPON, MATURITY, ISSUE_DATE, RATING, BOND_TYPE, DEBT_CLASS, SECTOR, CURRENCY, ISIN, CUSIP, NEXT_OPTION);

    private final int m_labelResourceId;
    private final int m_imgResourceId;
    private final int m_mktDataField;

    BondDataField(int labelResourceId, int mktDataField) {
        this(labelResourceId, 0, mktDataField);
    }

    BondDataField(int labelResourceId, int imgResourceId, int mktDataField) {
        m_labelResourceId = labelResourceId;
        m_imgResourceId = imgResourceId;
        m_mktDataField = mktDataField;
    }

    public int labelResourceId() {
        return m_labelResourceId;
    }

    public int imgResourceId() {
        return m_imgResourceId;
    }

    public Integer mktDataField() {
        return m_mktDataField;
    }

    /**
     * The value from the record; a feature (a field with an icon) reads as "true" or "false", null when absent.
     */
    public String value(Record record) {
        String value = record.getFieldValue(m_mktDataField);
        if (value != null && m_imgResourceId != 0) {
            return String.valueOf(IntStringMap.toBoolean(value));
        }
        return value;
    }

    public static FlagSet createFlagsList(Collection<BondDataField> fields) {
        FlagSet flags = new FlagSet();
        for (BondDataField field : fields) {
            flags.add(field.mktDataField());
        }
        return flags;
    }

    public static List<BondDataField> descriptionSectionReducedList(Set<BondDataField> excluded) {
        return without(DESCRIPTION_REDUCED, excluded);
    }

    public static List<BondDataField> descriptionSectionExtendedList(Set<BondDataField> excluded) {
        return without(DESCRIPTION_EXTENDED, excluded);
    }

    private static List<BondDataField> without(List<BondDataField> fields, Set<BondDataField> excluded) {
        List<BondDataField> result = new ArrayList<>(fields);
        if (excluded != null) {
            result.removeAll(excluded);
        }
        return result;
    }
}
