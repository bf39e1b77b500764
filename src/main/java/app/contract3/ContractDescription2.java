package app.contract3;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import atws.shared.util.BaseUIUtil;

import control.Control;
import control.Record;
import control.RecordBase;

import utils.CommonUtils2;

/**
 * Display data for one contract. The description is computed once in the constructor; all other
 * fields are stored as given.
 */
public class ContractDescription2 {

    public final String description, exchange, detail, secType, availableComboTypes, issuer, underlying, companyName, expiry, details, formattedName;
    public final ComboContract contract;
    public final boolean primary;
    public final boolean eventTrader;
    /** No message of the code carries it yet; it stays null until one does. */
    public String currencyInfo;

    public ContractDescription2(
            String underlying, String companyName, String expiry, String contractExchange, String contractDetail,
            String secType, String issuer, String details, String availableComboTypes, ComboContract contract,
            String aFormattedName, boolean eventTrader, boolean isPrimary) {

        this.secType = secType;
        // The contract must be assigned before the description is built, because
        // composeDisplayName reads this field to detect combos with legs.
        this.contract = contract;
        this.description = composeDisplayName(underlying, companyName, expiry, secType, details, eventTrader);
        this.exchange = contractExchange;
        this.detail = contractDetail;
        this.primary = isPrimary;
        this.availableComboTypes = availableComboTypes;
        this.issuer = issuer;
        this.underlying = underlying;
        this.companyName = companyName;
        this.expiry = expiry;
        this.details = details;
        this.formattedName = aFormattedName;
        this.eventTrader = eventTrader;
    }

    /**
     * When both expiry and details are null, this returns only the escaped company name, with no
     * span. Otherwise everything after the name is drawn at 80% size.
     */
    public static CharSequence formatDescription(String companyName, String expiry, String details) {
        if (expiry == null && details == null) {
            return CommonUtils2.nullToEmpty(companyName);
        }
        StringBuilder sb = new StringBuilder();
        String part1 = CommonUtils2.nullToEmpty(companyName);
        sb.append(part1);
        if (CommonUtils2.isNotEmpty(expiry)) {
            sb.append(" ").append(expiry);
        }
        if (CommonUtils2.isNotEmpty(details)) {
            sb.append(" ").append(details);
        }
        SpannableString res = new SpannableString(sb);
        RelativeSizeSpan smallerSpan = new RelativeSizeSpan(0.8f);
        // The span starts where the escaped name ends, so only the appended parts shrink. For a
        // 4-character name the span covers index 4 to the end.
        res.setSpan(smallerSpan, part1.length(), res.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return res;
    }

    /**
     * Builds the display text of a contract depending on its security type.
     */
    public static CharSequence buildDescription(ComboContract aCombo, String secType, String underlying, String companyName,
            String expiry, String details, String expiryNext, boolean isEventTrader) {
        // This starts from expiryNext, so an event-trader contract with an expiryNext keeps that
        // value; one without it is described from its underlying.
        CharSequence res = expiryNext;
        SecType st = SecType.fromCode(secType);
        if (isEventTrader) {
            if (!CommonUtils2.isNotEmpty(expiryNext)) {
                res = formatDescription(underlying, expiry, details);
            }
        } else if (st == SecType.BAG || (aCombo != null && aCombo.hasLegs())) {
            res = formatDescription(companyName, null, details);
        } else if (st == SecType.STOCK || st == SecType.SBL || st == SecType.INDEX || st == SecType.CRYPTO) {
            res = CommonUtils2.isNotEmpty(companyName) ? companyName : underlying;
        } else if (st == SecType.FUTURES) {
            if (Control.getInstance().getAllowedFeatures().isFullDescription()) {
                String name = CommonUtils2.isNotEmpty(expiry) ? expiry : underlying;
                res = formatDescription(name, companyName, details);
            } else {
                res = companyName;
            }
        } else if (st == SecType.OPTIONS || st == SecType.FUTURES_OPTIONS || st == SecType.WARRANT || st == SecType.FOREX) {
            res = formatDescription(companyName, expiry, details);
        } else {
            res = formatDescription(companyName, expiry, details);
        }
        // Callers never get null, even when the chosen branch yields null.
        return CommonUtils2.nullToEmpty(res);
    }

    public static CharSequence buildDescriptionSimple(ComboContract aCombo, String secType, String underlying, String companyName,
            String expiry, String exchange, boolean isEventTrader) {
        // The exchange is passed in the details slot and expiryNext is null, so event-trader rows
        // keep their default here.
        return buildDescription(aCombo, secType, underlying, companyName, expiry, exchange, null, isEventTrader);
    }

    /**
     * The title of a contract's details screen: the contract's name (its conidEx when it has
     * none), then each of the description, the exchange, the title detail and the title extra
     * that is given, separated by spaces. Neither the sec type nor the chart flag adds text.
     */
    public static CharSequence buildTitle(String conidEx, String secType, String contractName, String description,
            String exchange, String titleDetail, String titleExtra, boolean chartAllowed) {
        StringBuilder sb = new StringBuilder(RecordBase.pickNonEmpty(contractName, conidEx));
        for (String part : new String[] {description, exchange, titleDetail, titleExtra}) {
            if (CommonUtils2.isNotEmpty(part)) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }

    /**
     * The header of a contract's details screen: the symbol (the local symbol, then the
     * contract's symbol, when it has none) and the exchange (the primary exchange when none is
     * given), separated by a space.
     */
    public static CharSequence composeHeader(ComboContract contract, String secType, String exchange, String symbol,
            String primaryExchange, String localSymbol, boolean isPosition) {
        String name = RecordBase.pickNonEmpty(symbol, RecordBase.pickNonEmpty(localSymbol, contract != null ? contract.getSymbol() : null));
        String exch = RecordBase.pickNonEmpty(exchange, primaryExchange);
        return CommonUtils2.isNotEmpty(exch) && CommonUtils2.isNotEmpty(name) ? name + " " + exch : name + exch;
    }

    /**
     * The one-line title of a contract from its parts: the display name (the local symbol when it
     * has none) and, by security type as buildDescription chooses, the subtitle, then the detail
     * text and the exchange at the smaller size. The conid gives the combo whose legs make it a
     * combo title.
     */
    public static CharSequence build(String displayName, String secType, String subTitle, String detail,
            String exchange, String localSymbol, String conid) {
        String name = CommonUtils2.isNotEmpty(displayName) ? displayName : localSymbol;
        ComboContract combo = CommonUtils2.isNotEmpty(conid) ? new ComboContract(conid) : null;
        return buildDescriptionSimple(combo, secType, name, subTitle, detail, exchange, false);
    }

    /**
     * The underlying from the contract details when the record has them, else the record's symbol.
     */
    public static String getUnderlyingSymbol(Record r) {
        ContractDetails cd = r.getContractDetails();
        return cd != null ? cd.getUnderlying2() : r.getSymbolText();
    }

    public static String descriptionFromRecord(Record r) {
        ContractDetails cd = r.getContractDetails();
        String symbol = r.getSymbolText();
        // The symbol is used as the underlying unless contract details are present.
        String underlying = symbol;
        if (cd != null) {
            underlying = cd.getUnderlying2();
        }

        CharSequence cs = buildDescriptionSimple(r.getContract(), r.getSecType(), underlying, symbol,
                r.getExpiryText(), r.getExchange(), r.isEventContract());
        // Bidi is applied before toString, so the size span is not in the returned string.
        return BaseUIUtil.applyBidi(cs).toString();
    }

    public String getCurrencyInfo() {
        return currencyInfo;
    }

    public String getFormattedName() {
        return formattedName;
    }

    public ComboContract getContract() {
        return contract;
    }

    public int getConid() {
        return contract.getConId();
    }

    public String getDescription() {
        return description;
    }

    public String getDescriptionPart2() {
        return companyName;
    }

    public String getDescriptionPart3() {
        return expiry;
    }

    public String getDescriptionPart4() {
        return issuer;
    }

    public String getDescriptionPart5() {
        return details;
    }

    public String getDetail() {
        return detail;
    }

    public final String composeDisplayName(String symb, String compName, String expiry, String secType, String details, boolean eventTrader) {
        return buildDescriptionSimple(contract, secType, symb, compName, expiry, details, eventTrader).toString();
    }

    @Deprecated
    public String getExchangeLabel() {
        return RecordBase.pickNonEmpty(contract != null ? contract.getSymbol() : null, exchange);
    }

    public boolean isTypeP() {
        return SecType.isBondOrBill(SecType.fromCode(secType));
    }

    public boolean isTypeM() {
        return SecType.FOREX.equals(SecType.fromCode(secType));
    }

    /**
     * This is true for a BAG type code or for any contract that has legs.
     */
    public boolean isEventTradable() {
        return SecType.BAG.equals(SecType.fromCode(secType))
                || (contract != null && contract.hasLegs())
                ;
    }

    public boolean isTypeA() {
        return SecType.CRYPTO.equals(SecType.fromCode(secType));
    }

    public boolean isEventTrader() {
        return eventTrader;
    }

    public boolean isTypeU() {
        return SecType.FUND.equals(SecType.fromCode(secType));
    }

    public boolean isTypeH() {
        return SecType.FUTURES.equals(SecType.fromCode(secType));
    }

    public String getExchange() {
        return exchange;
    }

    public String getSecType() {
        return secType;
    }

    public String getSymbol() {
        return underlying;
    }

    public String conidEx() {
        return contract != null ? contract.getUniqueKey() : null;
    }

    public boolean isBond() {
        return SecType.isBond(SecType.fromCode(secType));
    }

    public boolean isIndex() {
        return SecType.INDEX.equals(SecType.fromCode(secType));
    }

    /** The description stands for a contract: it carries a contract id (as QuotePersistentItem.isValid). */
    public boolean isEnabled() {
        return !ComboContract.isNullOrUnset(contract);
    }

    public boolean isPrimary() {
        return primary;
    }

    @Override public String toString() {
        return "Symbol: " + underlying +
               " ConidEx: " + contract +
               " Exchange: " + exchange +
               " SecType: " + secType +
               " Description: " + description + ", " + companyName + ", " + expiry +
               ", " + issuer + ", " + details +
               " Avail combo types: " + availableComboTypes +
               " EventTrader: " + eventTrader
                ;
    }
}
