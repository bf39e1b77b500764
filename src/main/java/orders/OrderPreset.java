/*
 * Holds default field values for an order type, read from a JSON object whose keys are listed in
 * the class comment, and collects in ruleIds the rule numbers of fields whose value is "invalid".
 * The constructor reads each field through readDouble or readString, which use the static
 * OrderPresetField specs to find the JSON key and the rule number to record. For a top-level
 * preset the constructor then parses the PTOD and SLOD children through parseChild, and the
 * setters merge the children's rule numbers into the parent. fromOrderRules instead builds a
 * preset from order-rules data without any JSON.
 */
package orders;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import common.BaseUtils;
import control.PriceRule;
import control.PriceValue;
import utils.CommonUtils2;

/** Response contains the following fields:
 *     LP,PC,SP,TA,TU,ROA,TT
 * Response may contain: PTOD, SLOD 
 * Where PTOD represents "Profit Taker", and SLOD represents "Stop Loss" orders.
 * LP=Limit Price<br>
 * PC=Auxiliary Price<br>
 * SP=Stop Price<br>
 * TA=Trail Amount<br>
 * TU=Trail Units<br>
 * ROA=Reference Offset Amount<br>
 * TT=Trailing Value
 */
public class OrderPreset {

    public static enum AttachedType {
        PROFIT_TAKER,
        STOP_LOSS
    }

    /**
     * Pairs a JSON key with the rule number to record when that field is invalid; the number can
     * differ for a profit-taker or stop-loss child.
     */
    public static final class OrderPresetField extends IndexedValue {

        public final String jsonKey;

        public final Integer profitTakerValue;

        public final Integer stopLossValue;

        public OrderPresetField( String jsonKey, Integer presetIndex, Integer profitTakerValue, Integer stopLossValue) {
            super( presetIndex, null);
            this.jsonKey = jsonKey;
            this.profitTakerValue = profitTakerValue;
            this.stopLossValue = stopLossValue;
        }

        public OrderPresetField( String jsonKey, Integer presetIndex) {
            this( jsonKey, presetIndex, null, null);
        }

        /**
         * A top-level preset, whose type is null, gets the index passed to super; a child gets its
         * own value, which may be null. Example: stopPriceSpec gives 5 at top level, null for a
         * profit taker and 10 for a stop loss.
         */
        public Integer valueFor( AttachedType attachType) {
            if (attachType == null) {
                return getIndex();
            }
            switch( attachType) {
                case PROFIT_TAKER: return profitTakerValue;
                case STOP_LOSS: return stopLossValue;
                default: return getIndex();
            }
        }

        public String getJsonKey() {
            return jsonKey;
        }
    }

    /**
     * Only this spec and stopPriceSpec carry child-specific numbers; for the others valueFor
     * returns null inside a child.
     */
    public static final OrderPresetField limitPriceSpec = new OrderPresetField( "LP", 1, 9, 12);

    public static final OrderPresetField auxPriceSpec = new OrderPresetField( "PC", 19);

    public static final OrderPresetField stopPriceSpec = new OrderPresetField( "SP", 5, null, 10);

    public static final OrderPresetField trailAmountSpec = new OrderPresetField( "TA", 4);

    public static final OrderPresetField trailUnitsSpec = new OrderPresetField( "TU", 17);

    public static final OrderPresetField referenceOffsetSpec = new OrderPresetField( "ROA", 6);

    public static final OrderPresetField trailingValueSpec = new OrderPresetField( "TT", 18);

    public OrderTypeToken orderType;

    public AttachedType attachedType;

    public Double limitPrice;

    public Double auxPrice;

    public boolean orthogonal;

    public Double stopPrice;

    public Double trailAmount;

    public String trailUnits;

    public Double referenceOffset;

    public Double trailingValue;

    public OrderPreset profitTakerPreset;

    public OrderPreset stopLossPreset;

    /**
     * A set, so a rule number reported by several fields or children appears only once.
     */
    public Set<Integer> ruleIds = new LinkedHashSet<Integer>(); // keeps insertion order

    public PriceRule controlLookup;

    public OrderPreset() {}

    public Set<Integer> getRuleIds() {
        return ruleIds;
    }

    /**
     * Reads this preset's attachedType, so that field must be set before any read call; the
     * constructor assigns it before reading fields.
     */
    public final void addRuleId( OrderPresetField specs) {
        ruleIds.add( specs.valueFor( attachedType) );
    }

    /**
     * Copies the child's rule numbers into this preset and returns the child unchanged, so a
     * setter can merge and store in one step; a null child is passed through without merging.
     */
    public final OrderPreset mergeRuleIds( OrderPreset orderPreset) {
        if (orderPreset != null) {
            ruleIds.addAll( orderPreset.getRuleIds() );
        }
        return orderPreset;
    }

    /**
     * Fields are read in a fixed order, and that order decides the order of rule numbers in
     * ruleIds. For a trailing stop limit the limit price and reference offset are dropped after
     * reading, but any rule number they recorded stays. Children are parsed only when attachedType
     * is null, so nesting stops after one level.
     */
    public OrderPreset( OrderTypeToken type, JSONObject json, AttachedType attachedType, PriceRule controlLookup)
            throws JSONException
    {
        this.controlLookup = controlLookup;
        orderType = type;
        this.attachedType = attachedType;
        orthogonal = json.optBoolean( "ORTH", false);
        limitPrice = readDouble( json, limitPriceSpec);
        auxPrice = readDouble( json, auxPriceSpec);
        stopPrice = readDouble( json, stopPriceSpec);
        trailAmount = readDouble( json, trailAmountSpec);
        trailUnits = readString( json, trailUnitsSpec);
        referenceOffset = readDouble( json, referenceOffsetSpec);
        trailingValue = readDouble( json, trailingValueSpec);

        if (type == OrderTypeToken.trailingStopLimitToken) {
            limitPrice = null;
            referenceOffset = null;
        }

        if (attachedType == null) {
            JSONObject ptod = json.optJSONObject( "PTOD");
            if (ptod != null) {
                setProfitTakerPreset( parseChild( ptod, AttachedType.PROFIT_TAKER, this.controlLookup) );
            }
            JSONObject slod = json.optJSONObject( "SLOD");
            if (slod != null) {
                setStopLossPreset( parseChild( slod, AttachedType.STOP_LOSS, this.controlLookup) );
            }
        }
    }

    /**
     * Only the first key of the child object is used: it names the order type by display name, and
     * its value holds the child's fields. An unknown name gives an empty preset with noneToken. If
     * that name is "invalid", a rule number is added straight to this parent: 11 for a stop loss,
     * Integer.MAX_VALUE otherwise. An empty object returns null, which the setter then stores
     * without merging.
     */
    public final OrderPreset parseChild( JSONObject json, AttachedType attachType, PriceRule control)
            throws JSONException
    {
        OrderPreset result = null;
        Iterator<String> keys = json.keys();
        if (keys.hasNext()) {
            String orderTypeName = keys.next();
            OrderTypeToken orderType = OrderTypeToken.fromDisplayName( orderTypeName);
            if (OrderTypeToken.noneToken.equals( orderType) ) {
                result = new OrderPreset();
                result.setOrderType( OrderTypeToken.noneToken);
                if (isInvalid( orderTypeName) ) {
                    if (BaseUtils.equalObjects( AttachedType.STOP_LOSS, attachType) ) {
                        ruleIds.add( 11);
                    } else {
                        ruleIds.add( Integer.MAX_VALUE);
                    }
                }
            } else {
                result = fromJsonAttached( orderType, json.getJSONObject( orderTypeName), attachType, control);
            }
        }
        return result;
    }

    public static boolean isInvalid( String data) {
        return CommonUtils2.equalsIgnoreCaseNullable( "invalid", data);
    }

    public static boolean isEmpty( String data) {
        return CommonUtils2.equalsIgnoreCaseNullable( "empty", data);
    }

    /**
     * optString returns an empty string for a missing key. "invalid" records the rule and returns
     * NO_PRICE; "empty" returns NO_PRICE without recording a rule. With controlLookup set, the
     * text is parsed by it, and a null result yields null. Otherwise Double.parseDouble is used,
     * and a missing key or non-numeric text lands in the catch and yields null.
     */
    public final Double readDouble( JSONObject json, OrderPresetField specs) {
        String rawValue = json.optString( specs.getJsonKey() );
        if (isInvalid( rawValue) ) {
            addRuleId( specs);
            return PriceRule.NO_PRICE;
        }
        if (isEmpty( rawValue) ) {
            return PriceRule.NO_PRICE;
        }
        try {
            if (controlLookup != null) {
                PriceValue parsed = controlLookup.parse( rawValue);
                return (parsed != null) ? parsed.getValue() : null;
            }
            return Double.parseDouble( rawValue);
        } catch (NumberFormatException e) {
        }
        return null;
    }

    /**
     * Unlike readDouble, the "invalid" text is returned as it is after the rule is recorded, and a
     * missing key yields an empty string.
     */
    public final String readString( JSONObject json, OrderPresetField specs) {
        String rawValue = json.optString( specs.getJsonKey() );
        if (isInvalid( rawValue) ) {
            addRuleId( specs);
        }
        return rawValue;
    }

    /**
     * A missing limit price becomes 0.0 and also feeds the default stop price and trailing value.
     * Example: with neither price set, limitPrice is 0.0 and stopPrice comes from
     * defaultStopPrice(decimalSeparator, 0.0). The reference offset is 0.01 only when the rules
     * list the relative order type.
     */
    public static OrderPreset fromOrderRules( OrderRulesResponse rules, char decimalSeparator) {
        OrderPreset result = new OrderPreset();
        Double lp = rules.getLimitPrice();
        Double rulesLP = (lp == null) ? 0.0 : lp.doubleValue();
        Double sp = rules.getStopPrice();
        result.setLimitPrice( rulesLP);
        result.setAuxPrice( PriceRule.NO_PRICE);
        result.setOrderType( OrderTypeToken.limitToken);
        result.setOrthogonal( false);
        result.setReferenceOffset( (rules.parseOrderTypes( true).findByToken( OrderTypeToken.relativeToken) != null) ? 0.01 : 0.0);
        result.setStopPrice( (sp == null) ? PriceValue.defaultStopPrice( decimalSeparator, rulesLP) : sp.doubleValue());
        result.setTrailAmount( 1.0);
        result.setTrailUnits( "amt");
        result.setTrailingValue( PriceValue.defaultTrailingValue( decimalSeparator, rulesLP) );
        return result;
    }

    public static OrderPreset fromJson( OrderTypeToken type, JSONObject json,
            PriceRule controlLookup) throws JSONException
    {
        return fromJsonAttached( type, json, null, controlLookup);
    }

    /**
     * Logs and returns null when either input is null instead of throwing; a JSONException from
     * the constructor still propagates.
     */
    public static OrderPreset fromJsonAttached( OrderTypeToken type, JSONObject json, AttachedType attachedType,
            PriceRule controlLookup) throws JSONException
    {
        if ((type == null) || (json == null)) {
            CommonUtils2.logErrorMessage( "Could not create OrderPreset. orderType or json are null.");
            return null;
        }
        return new OrderPreset( type, json, attachedType, controlLookup);
    }

    /** @return Limit price */
    public Double getLimitPrice() {
        return limitPrice;
    }

    public void setLimitPrice( Double limitPrice) {
        this.limitPrice = limitPrice;
    }

    public OrderTypeToken getOrderType() {
        return orderType;
    }

    public void setOrderType( OrderTypeToken orderType) {
        this.orderType = orderType;
    }

    public void setOrthogonal( boolean isOrthogonal) {
        orthogonal = isOrthogonal;
    }

    public boolean isOrthogonal() {
        return orthogonal;
    }

    public Double getAuxPrice() {
        return auxPrice;
    }

    public void setAuxPrice( Double auxPrice) {
        this.auxPrice = auxPrice;
    }

    public OrderPreset getProfitTakerPreset() {
        return profitTakerPreset;
    }

    /**
     * Merges the child's rule numbers into this preset before storing the child.
     */
    public void setProfitTakerPreset( OrderPreset preset) {
        profitTakerPreset = mergeRuleIds( preset);
    }

    /** @return Reference Offset Amount */
    public Double getReferenceOffset() {
        return referenceOffset;
    }

    public void setReferenceOffset( Double referenceOffset) {
        this.referenceOffset = referenceOffset;
    }

    public OrderPreset getStopLossPreset() {
        return stopLossPreset;
    }

    /**
     * Same merge as setProfitTakerPreset, so rule numbers from both children reach the parent.
     */
    public void setStopLossPreset( OrderPreset preset) {
        stopLossPreset = mergeRuleIds( preset);
    }

    /** @return Stop Price */
    public Double getStopPrice() {
        return stopPrice;
    }

    public void setStopPrice( Double stopPrice) {
        this.stopPrice = stopPrice;
    }

    public Double getTrailingValue() {
        return trailingValue;
    }

    public void setTrailingValue( Double trailingValue) {
        this.trailingValue = trailingValue;
    }

    /** @return Trailing Amount */
    public Double getTrailAmount() {
        return trailAmount;
    }

    public void setTrailAmount( Double trailAmount) {
        this.trailAmount = trailAmount;
    }

    /** @return Trailing Units */
    public String getTrailUnits() {
        return trailUnits;
    }

    public void setTrailUnits( String trailUnits) {
        this.trailUnits = trailUnits;
    }

}
