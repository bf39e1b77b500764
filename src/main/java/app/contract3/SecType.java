/*
 * Defines the security types as a fixed set of shared instances keyed by their code, with lookup,
 * grouping and classification helpers. Each constructor registers its instance in byCode, so
 * fromCode finds every constant declared here and maps anything else to UNKNOWN. The static lists
 * group the types for display, trading and derivatives, and AVAILABLE_TYPES and ACTIVE_TYPES
 * depend on feature checks made once when the class initializes. Many checks compare instances by
 * identity, while equals and hashCode compare codes ignoring case.
 */
package app.contract3;

import control.AllowedFeatures;
import control.Control;
import control.Record;
import app.locale.LocalizedStrings;
import utils.AppConfig;
import utils.CommonUtils2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class SecType {
    /**
     * Starts false; isSessionReady needs it true as well as AppConfig being ready.
     */
    public static final AtomicBoolean  dataReady                   = new AtomicBoolean();
    /**
     * Must stay declared before the constants: static fields initialize top to bottom and each
     * constructor puts into this map, which would still be null if it came later. Registering a
     * code twice keeps the later instance.
     */
    public static final        Map<String, SecType> byCode        = new Hashtable<String, SecType>();
    /**
     * Returned by fromCode for empty or unregistered codes; its display name doubles as its
     * alternate name.
     */
    public static final        SecType UNKNOWN          = new SecType("UNK", "Unknown");
    public static final        SecType STOCK            = new SecType("STK", "Stock", LocalizedStrings.translate(LocalizedStrings.stock));
    public static final        SecType FUTURES          = new SecType("FUT", "Futures", LocalizedStrings.translate(LocalizedStrings.futures));
    public static final        SecType OPTIONS          = new SecType("OPT", "Options", LocalizedStrings.translate(LocalizedStrings.options));
    public static final        SecType INDEX            = new SecType("IND", "Index", LocalizedStrings.translate(LocalizedStrings.index));
    public static final        SecType FUTURES_OPTIONS  = new SecType("FOP", "Futures Options", LocalizedStrings.translate(LocalizedStrings.futuresOptions));
    public static final        SecType WARRANT          = new SecType("WAR", "Warrant", LocalizedStrings.translate(LocalizedStrings.warrant));
    public static final         SecType FOREX            = new SecType("CASH", "Forex", LocalizedStrings.translate(LocalizedStrings.forex));
    public static final         SecType BAG              = new SecType("BAG", "BAG", LocalizedStrings.translate(LocalizedStrings.optionChainComboBuilder));
    /**
     * The single name argument is translated text, used as both display and alternate name.
     */
    public static final         SecType INDEX_OPTION     = new SecType("IOPT", LocalizedStrings.translate(LocalizedStrings.structuredProduct));
    public static final         SecType CFD              = new SecType("CFD", "CFD");
    public static final         SecType COMMODITY        = new SecType("CMDTY", "Commodity");
    public static final         SecType BOND             = new SecType("BOND", "Bond", LocalizedStrings.translate(LocalizedStrings.bonds));
    public static final         SecType BILL             = new SecType("BILL", "Bill");
    public static final         SecType FIXED            = new SecType("FIXED", "Fixed");
    public static final         SecType FUND             = new SecType("FUND", "Fund", LocalizedStrings.translate(LocalizedStrings.funds));
    public static final         SecType PHYSICAL_STANDARD = new SecType("PHYSS", "Physical Standard");
    public static final         SecType PHYSICAL_INSTANCE = new SecType("PHYSI", "Physical Instance");
    public static final         SecType FORWARD          = new SecType("FWD", "Forward");
    public static final         SecType INT_COMBO        = new SecType("Int BAG", "Int Comb");
    public static final         SecType SBL              = new SecType("SLB", "SBL");
    public static final         SecType CRYPTO           = new SecType("CRYPTO", "CRYPTO", LocalizedStrings.translate(LocalizedStrings.crypto));
    public static final         SecType EVENT_CONTRACTS  = new SecType("EC", "Event Contracts", LocalizedStrings.translate(LocalizedStrings.eventContracts));
    /** Any security type, for searches that take every type. */
    public static final         SecType ANY              = new SecType("ANY", "Any");

    /**
     * Arrays.asList views are fixed in size; among these only CASH_TYPES and CASH_TYPE_CODES are
     * wrapped as unmodifiable.
     */
    public final static       List<SecType> DISPLAY_TYPES  = Arrays.asList(STOCK, OPTIONS, FUTURES, COMMODITY, CFD, WARRANT, BOND, BILL, FIXED, FUND, FUTURES_OPTIONS);
    public final static       List<SecType> BASIC_TYPES  = Arrays.asList(STOCK, OPTIONS, FUTURES, COMMODITY, CFD, WARRANT);
    public static final       List<SecType> DERIVATIVE_TYPES = Arrays.asList(FUTURES, OPTIONS, WARRANT, INDEX_OPTION, FUTURES_OPTIONS, CFD, FORWARD, SBL);
    public static final       List<SecType> STOCK_FUND_TYPES = Arrays.asList(STOCK, FUND);
    public static final       List<SecType> TRADABLE_TYPES = Arrays.asList(STOCK, FUND, CRYPTO, OPTIONS, BAG);
    public final static       List<SecType> CASH_TYPES     = Collections.unmodifiableList(Arrays.asList(CFD, FOREX));
    /**
     * Built through toString, so it holds "CFD" and "CASH".
     */
    public final static       List<String>  CASH_TYPE_CODES = Collections.unmodifiableList(Arrays.asList(CFD.toString(), FOREX.toString()));

    public static final List<SecType> FUND_BOND_TYPES = Arrays.asList(FUND, BOND);
    public static final List<SecType> STOCK_CRYPTO_TYPES = Arrays.asList(STOCK, CRYPTO);

    public final static List<SecType> AVAILABLE_TYPES;
    public final static List<SecType> ACTIVE_TYPES;
    public final static List<SecType> TRADING_TYPES;

    static {
        // Arrays.asList lists cannot grow, so a list is copied into an ArrayList before types are
        // added; adding to the fixed-size list would throw UnsupportedOperationException.
        List<SecType> availableTypes = Arrays.asList(STOCK, FUTURES, OPTIONS, INDEX, FUTURES_OPTIONS, WARRANT, FOREX, COMMODITY, CFD, BAG, INDEX_OPTION, BOND, BILL, FIXED, FUND, CRYPTO, EVENT_CONTRACTS);
        List<SecType> activeTypes = Arrays.asList(STOCK, INDEX, OPTIONS, FUTURES, FUND, COMMODITY, CFD, WARRANT, BOND, CRYPTO, FUTURES_OPTIONS);
        List<SecType> tradingTypes = Arrays.asList(STOCK, OPTIONS, FUTURES, COMMODITY, CFD, WARRANT, BOND, BILL, FIXED, FUND, CRYPTO);
        // With physical delivery allowed, AVAILABLE_TYPES gains PHYSS and PHYSI, which also makes
        // them count for isTradable and codesExcluding.
        if (AllowedFeatures.PHYSICAL_DELIVERY.isAllowed(true)) {
            availableTypes = new ArrayList<SecType>(availableTypes);
            availableTypes.add(PHYSICAL_STANDARD);
            availableTypes.add(PHYSICAL_INSTANCE);
        }

        // Event contracts join ACTIVE_TYPES only when not hidden; AVAILABLE_TYPES lists them
        // either way.
        if (!Control.hideEventContracts()) {
            activeTypes = new ArrayList<>(activeTypes);
            activeTypes.add(EVENT_CONTRACTS);
        }

        AVAILABLE_TYPES = Collections.unmodifiableList(availableTypes);
        ACTIVE_TYPES = Collections.unmodifiableList(activeTypes);
        TRADING_TYPES = Collections.unmodifiableList(tradingTypes);
    }

    public final String code;
    public final String displayName;
    public final String altName;

    public SecType(String code, String displayName) {
        this(code, displayName, displayName);
    }

    /**
     * Registers the new instance under its code, so constructing a SecType anywhere also makes
     * fromCode return it.
     */
    public SecType(String code, String displayName, String altName) {
        this.code = code;
        this.displayName = displayName;
        this.altName = altName;
        byCode.put(code, this);
    }

    public boolean isStockType() {
        return isStock(this);
    }

    public boolean isNotIndex() {
        return this != INDEX;
    }

    public boolean isFundType() {
        return isFund(this);
    }

    /**
     * Under restricted trading the record must exist, carry a true U1 flag (null counts as false)
     * and have a type in AVAILABLE_TYPES; otherwise every type but INDEX is allowed.
     */
    public boolean isAllowedFor(Record ctx) {
        if (Control.getInstance().getAllowedFeatures().isRestrictedTrading()) {
            return ctx != null && CommonUtils2.booleanOrDefault(ctx.getU1Flag(), false) && isTradable(this);
        } else {
            return isNotIndex();
        }
    }

    public String getCode() {
        return code;
    }

    /**
     * Exact, case-sensitive comparison, unlike equals.
     */
    public boolean matchesCode(String code) {
        return this.code.equals(code);
    }

    public String getDisplayName() {
        return displayName;
    }

    public static boolean isOption(SecType st) {
        return st == OPTIONS;
    }

    public static boolean isFutureOrFop(SecType st) {
        return st == FUTURES_OPTIONS || st == FUTURES;
    }

    public static boolean isFuture(SecType st) {
        return st == FUTURES;
    }

    /**
     * True for OPTIONS as well as FUTURES_OPTIONS and WARRANT, compared through the
     * case-insensitive equals.
     */
    public boolean isFutureOptionOrWarrant() {
        return OPTIONS.equals(this) || FUTURES_OPTIONS.equals(this) || WARRANT.equals(this);
    }

    public static boolean isStock(SecType st) {
        return st == STOCK;
    }

    public static boolean isFund(SecType st) {
        return st == FUND;
    }

    /**
     * Checks AVAILABLE_TYPES, not TRADABLE_TYPES; isInTradableTypes checks the latter.
     */
    public static boolean isTradable(SecType st) {
        return AVAILABLE_TYPES.contains(st);
    }

    public static boolean isBond(SecType st) {
        return st == BOND;
    }

    /**
     * Null-safe, since BOND.equals(null) is false.
     */
    public static boolean isBondOrBill(SecType st) {
        return BOND.equals(st) || BILL.equals(st);
    }

    public static boolean isForex(SecType st) {
        return st == FOREX;
    }

    public static boolean isBag(SecType st) {
        return st == BAG;
    }

    public static boolean isCrypto (SecType st) { return st == CRYPTO; }

    /**
     * ctx must not be null; the provider value must equal "MUNI" exactly.
     */
    public static boolean isMuni(Record ctx) {
        return "MUNI".equals(ctx.getProviderSpecificValue("fixed_data", "issuer_type"));
    }

    public static boolean isStockOrFund(SecType st) {
        return st != null && STOCK_FUND_TYPES.contains(st);
    }

    public static boolean isStockOrCrypto(SecType st) {
        return !isNullOrUnknown(st) && STOCK_CRYPTO_TYPES.contains(st);
    }

    /**
     * Types whose quote title names only the underlying (options, futures options, warrants and
     * combos, see QuotePersistentItem.buildTitle): their positions are shown under the position's
     * own name.
     */
    public static boolean usesPositionName(SecType st) {
        return isOptionLike(st) || isBag(st);
    }

    public static boolean isOptionLike(SecType st) {
        return isOptionOrFop(st) || WARRANT == st;
    }

    public static boolean isOptionOrFop(SecType st) {
        return OPTIONS == st || FUTURES_OPTIONS == st;
    }

    public static boolean isNullOrUnknown(SecType st) {
        return st == null || st == UNKNOWN;
    }

    public boolean isDerivative() {
        return DERIVATIVE_TYPES.contains(this);
    }

    /** Whether contracts of this type have an expiry date: the derivatives but CFDs and SBLs. */
    public boolean hasExpiry() {
        return isDerivative() && this != CFD && this != SBL;
    }

    /**
     * Positions relate through a shared underlying: a stock and the derivatives written on it.
     */
    public boolean hasRelatedPositions() {
        return isStockType() || isDerivative();
    }

    /**
     * fromCode never returns null, so a record with an empty type maps to UNKNOWN and gives false.
     */
    public static boolean isFundRecord(Record r) {
        return r != null && FUND == fromCode(r.getSecType());
    }
    
    /**
     * Null gives an empty list; unrecognized codes become UNKNOWN entries, e.g. "STK;XYZ" gives
     * [STOCK, UNKNOWN].
     */
    public static List<SecType> parseList(String str) {
        ArrayList<SecType> res = new ArrayList<SecType>();
        if (str == null) {
            return res;
        }

        String[] codes = str.split(";");
        
        for (String code : codes) {
            SecType st = fromCode(code);
            if (st != null) {
                res.add(st);
            }
        }
        return res;
    }

    /**
     * Inverse of parseList for registered types, e.g. [STOCK, FUND] gives "STK;FUND".
     */
    public static String joinCodes(List<SecType> secTypes) {
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < secTypes.size(); i++) {
            if (i > 0) {
                res.append(";");
            }
            res.append(secTypes.get(i).getCode());
        }
        return res.toString();        
    }

    /**
     * Codes of AVAILABLE_TYPES in list order minus the ignored ones, e.g. ignoring [STOCK] gives
     * an array starting "FUT", "OPT", "IND"; newStringArray is the toArray generator.
     */
    public static String[] codesExcluding(List<SecType> ignore) {
        return getAvailableTypes().stream().filter(type -> notInList(ignore, type)).map(type -> type.getCode()).toArray(SecType::newStringArray);
    }

    public static String[] newStringArray(int size) {
        return new String[size];
    }

    public static boolean notInList(List<SecType> ignore, SecType x) {
        return !ignore.contains(x);
    }

    /**
     * Lookup is by exact key, so only the registered spelling matches: "stk" gives UNKNOWN
     * although STOCK.equals would ignore case. Never returns null.
     */
    public static SecType fromCode(String code) {
		if (CommonUtils2.isEmptyText(code)) {
			return UNKNOWN;
		}
		SecType res = byCode.get(code);
		return res == null ? UNKNOWN : res;
	}

    public static boolean isCashLike(SecType st) {
        return CASH_TYPES.contains(st);
    }

    /**
     * Only a CN build permits cash types: there CFD and FOREX pass, elsewhere none does; null is
     * false.
     */
    public static boolean isCashPermitted(SecType st) {
        return st == null ? false : getCashTypes().contains(st);
    }

    public String getAltName() {
		return altName;
	}

    /**
     * Empty outside a CN build, so isCashPermitted rejects every type there.
     */
    public static List<SecType> getCashTypes() {
        return AllowedFeatures.isCnBuild() ? CASH_TYPES : Collections.<SecType> emptyList();
    }

    public static List<String> getCashTypeCodes() {
        return AllowedFeatures.isCnBuild() ? CASH_TYPE_CODES : Collections.<String> emptyList();
    }

    public static boolean isSessionReady() {
        return AppConfig.getInstance().isReady() && dataReady.get();
    }

	public static List<SecType> getActiveTypes() {
		return ACTIVE_TYPES;
	}

	public static List<SecType> getAvailableTypes() {
		return AVAILABLE_TYPES;
	}

    public static List<SecType> getDisplayTypes() {
        return DISPLAY_TYPES;
    }

    public static List<SecType> getTradingTypes() {
        return TRADING_TYPES;
    }

    public static List<SecType> getBasicTypes() {
        return BASIC_TYPES;
    }

    /**
     * Works on raw codes: empty text or "UNK" counts as unknown, while any other string, even an
     * unregistered one, does not.
     */
    public static boolean isUnknownCode(String secType) {
		return CommonUtils2.isEmptyText(secType) || UNKNOWN.getCode().equals(secType);
	}

	public static boolean isInTradableTypes(SecType secType) {
		return TRADABLE_TYPES.contains(secType);
	}

    public boolean isBondBillOrFund() {
        return BOND == this || BILL == this || FUND == this;
    }

    public boolean isBagType() {
        return BAG.equals(this);
    }

    /**
     * Needs the futures feature and a code that maps to FUTURES, e.g. "FUT".
     */
    public static boolean isFutureEligible(String secType) {
        return Control.getInstance().getAllowedFeatures().allowsFutures() && isFuture(fromCode(secType));
    }

    /**
     * Array form of joinCodes, in the same order.
     */
    public static String[] toCodes(List<SecType> secTypes) {
        String[] res = new String[secTypes.size()];
        for (int i = 0; i < res.length; i++) {
            res[i] = secTypes.get(i).getCode();
        }
        return res;
    }

    /** An index, or an unknown type, has no orders. */
    public static boolean supportsOrderActions(SecType st) {
        return !isNullOrUnknown(st) && st.isNotIndex();
    }

    /**
     * STOCK, FUND or CRYPTO; null gives false.
     */
    public static boolean supportsFractions(SecType st) {
        return isStockOrFund(st) || isCrypto(st);
    }

    /**
     * Codes compare ignoring case and null-safely, so instances with codes "STK" and "stk" are
     * equal.
     */
    @Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null || getClass() != obj.getClass()) {
			return false;
		} else {
			return CommonUtils2.equalsIgnoreCaseNullable(this.code, ((SecType) obj).code);
		}
	}

	/**
	 * Uses a case-insensitive hash so objects that equals treats as equal also hash alike.
	 */
	@Override
	public int hashCode() {
		return code != null ? ComboContract.caseInsensitiveHash(code) : 0;
	}

	/**
	 * Returns the raw code, which ContractSearchRequest sends as the sec type field and
	 * CASH_TYPE_CODES lists.
	 */
	@Override
	public String toString() {
		return code;
	}
}
