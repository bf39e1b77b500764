/*
 * Keeps one record per ComboContract of bond, product and listing reference data that arrives in
 * FIX messages, on top of the fields RecordBase keeps. getInstance hands out the shared record for
 * a contract from a synchronized map. applyUpdate reads each known tag from a message, logs the
 * old and new value in a MktDataChangeSet, then stores the new value in a public field. reset and
 * newOptions clear chosen fields again, and the getters read the stored state, with product and
 * bond JSON reached by key paths. The static useDefaultProduct switch makes every record report
 * one fixed product JSON instead of its received one.
 */
package control;

import com.connection.fix.FixUtils;

import app.contract3.ComboContract;
import app.columnids.MarketField;
import app.message.FixMessage;
import utils.CommonUtils2;
import app.text.tags.FixTags;
import utils.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryCapableActivity extends RecordBase
{
	/**
	 * Shared by all callers and keyed by contract, so ComboContract equality and hashing must stay
	 * stable while an entry is in the map. The map's own lock is the monitor that getInstance
	 * synchronizes on.
	 */
	public static final Map<ComboContract, DeliveryCapableActivity> instances =
			Collections.synchronizedMap( new HashMap<ComboContract, DeliveryCapableActivity>());

	/**
	 * Set only from a tag that parses as a JSON object; a malformed value is logged and leaves the
	 * previous object in place. getBondString reads paths from it.
	 */
	public JSONObject bondData;
	public String prospectus;
	public String issuer;
	public String coupon;
	public String maturity;
	public String listingDate;
	public String redemption;
	public String expiry;
	/**
	 * Integer.MAX_VALUE marks an order never received. applyUpdate treats that same value from a
	 * message as absent, so a message can never set it.
	 */
	public int sortOrder = Integer.MAX_VALUE;
	public int term;
	public Boolean callable;
	public Boolean convertible;
	public Boolean floating;
	public Boolean perpetual;
	public String bondCode;
	public String bondName;
	public String marketCode;
	public String tradeCode;
	public Boolean halted;
	public String stateCode;
	public JSONObject productJson;
	public String productType;
	public String productClass;
	public String productSubtype;
	public String productCategory;
	public String productGroup;
	public Boolean active;
	public Integer priority;
	/**
	 * Built in applyUpdate by splitting the segments tag on FixUtils.RS_STRING. Stays null until
	 * that tag arrives, and becomes null again after a full reset.
	 */
	public String[] segments;
	public String region;
	public String category;
	public String subtype;
	public String subcategory;
	public Boolean flagged;
	public int multiplier;
	public String tradingClass;
	public String localSymbol;
	public String country;
	public int decimalPlaces;
	/** The Impact effect (7735), which Impact's effect columns show as an icon. */
	public String providerStatus;
	// no message carries these yet
	public Integer positionLimit;
	public String[] supportedTimeZones;
	public String portfolioLabel;
	public Boolean marginable;
	public Boolean providerFlag;
	public JSONObject providerData;
	public String providerName;
	public String paxosFlag;
	public String paxosLabel;
	public String strategy;
	public Boolean fractional;
	public String snapshotFlag;
	public Boolean available;
	public JSONObject priceRules;
	public Boolean closeOnly;
	public JSONObject priceIncrements;
	public Boolean overnightTradable;
	public String marketRule;
	public String validExchanges;

	// when set, getProductJson() returns the built-in defaultProduct() instead of the received product JSON
	public static boolean useDefaultProduct = false;

	public DeliveryCapableActivity(ComboContract contr)
	{
		// The constructor is public, so a record built directly bypasses the shared map; only
		// getInstance keeps one record per contract.
		super(contr);
	}

	/**
	 * Double-checked lookup: the first get avoids locking when a record already exists. The second
	 * get, under the map's lock, stops two threads that both missed from each creating and storing
	 * a record, so every caller with an equal contract gets the same object.
	 */
	public static DeliveryCapableActivity getInstance( ComboContract good)
	{
		DeliveryCapableActivity instance = instances.get( good);
		if ( instance==null) {
			synchronized( instances) {
				instance = instances.get( good);
				if ( instance==null) {
					instances.put( good, instance = new DeliveryCapableActivity( good));
				}
			}
		}
		return instance;
	}

	/**
	 * Builds a new JSONObject from a fixed literal on each call, so a caller may change the result
	 * without affecting later calls. The catch only satisfies the checked JSONException and would
	 * return null.
	 */
	public static JSONObject defaultProduct() {
		try {
			return new JSONObject( "{" +
					"\"economic_value_rule_name\":\"aussie90DayBill\"," +
					"\"approximation_multiplier\":\"2465\"," +
					"\"settlement_method\":\"Cash\"" +
					"}");
		} catch (JSONException e) {
			return null;
		}
	}
	
	@Override
	public void applyUpdate( FixMessage msg, MktDataChangeSet changeSet)
	{
		// The base class applies its own fields first. Each tag below that is present in the
		// message is recorded in changeSet with the field's current value before the field is
		// overwritten, so the change set sees both old and new. A tag whose getFrom gives null
		// leaves its field unchanged.
		super.applyUpdate( msg, changeSet);
		
		FixTags.StringTag tag = FixTags.BOND_DATA_TAG;
		String strValue = tag.getFrom( msg);
		if ( strValue!=null) {
			try {
				// Parsing comes before recording, so invalid JSON throws before any change is
				// logged and bondData keeps its old object.
				JSONObject jsonValue = new JSONObject( strValue);
				changeSet.recordChange( tag.getId(), MarketField.BOND_DATA, bondData, jsonValue);
				bondData = jsonValue;
			} catch ( JSONException e) {
				CommonUtils2.logErrorMessage( "Invalid Bond Data JSON: " + e.getMessage());
			}
		}

		tag = FixTags.PROSPECTUS_TAG;
		strValue = tag.getFrom( msg);
		if ( strValue!=null) {
			changeSet.recordChange( tag.getId(), MarketField.PROSPECTUS, prospectus, strValue);
			prospectus = strValue;
		}

		tag = FixTags.ISSUER_TAG;
		strValue = tag.getFrom( msg);
		if ( strValue!=null) {
			changeSet.recordChange( tag.getId(), MarketField.ISSUER, issuer, strValue);
			issuer = strValue;
		}

		tag = FixTags.COUPON_TAG;
		strValue = tag.getFrom( msg);
		if ( strValue!=null) {
			changeSet.recordChange( tag.getId(), MarketField.COUPON, coupon, strValue);
			coupon = strValue;
		}

		tag = FixTags.MATURITY_TAG;
		strValue = tag.getFrom( msg);
		if ( strValue!=null) {
			changeSet.recordChange( tag.getId(), MarketField.MATURITY, maturity, strValue);
			maturity = strValue;
		}

		tag = FixTags.LISTING_DATE_TAG;
		strValue = tag.getFrom( msg);
		if ( strValue!=null) {
			changeSet.recordChange( tag.getId(), MarketField.LISTING_DATE, listingDate, strValue);
			listingDate = strValue;
		}

		tag = FixTags.REDEMPTION_TAG;
		strValue = tag.getFrom( msg);
		if ( strValue!=null) {
			changeSet.recordChange( tag.getId(), MarketField.REDEMPTION, redemption, strValue);
			redemption = strValue;
		}

		tag = FixTags.EXPIRY_TAG;
		strValue = tag.getFrom( msg);
		if ( strValue!=null) {
			changeSet.recordChange( tag.getId(), MarketField.EXPIRY, expiry, strValue);
			expiry = strValue;
		}

		FixTags.IntTag intTag = FixTags.SORT_ORDER_TAG;
		int intValue = intTag.getIntFrom( msg);
		// Here the sentinel Integer.MAX_VALUE stands for no value, unlike the other int tags,
		// which come back as a nullable Integer. A message value of exactly Integer.MAX_VALUE is
		// therefore ignored.
		if ( intValue != Integer.MAX_VALUE) {
			changeSet.recordChange( intTag.getId(), MarketField.SORT_ORDER, sortOrder, intValue);
			sortOrder = intValue;
		}

		intTag = FixTags.TERM_TAG;
		Integer intValue2 = intTag.getFrom( msg);
		if ( intValue2 != null) {
			changeSet.recordChange( intTag.getId(), MarketField.TERM, term, intValue2);
			// Auto-unboxing stores the Integer into the plain int field. The change set receives
			// the old int boxed and the new Integer.
			term = intValue2;
		}

		FixTags.BooleanTag boolTag = FixTags.CALLABLE_TAG;
		Boolean boolValue = boolTag.getFrom( msg);
		if ( boolValue!=null) {
			changeSet.recordChange( boolTag.getId(), MarketField.CALLABLE, callable, boolValue);
			callable = boolValue;
		}

		boolTag = FixTags.CONVERTIBLE_TAG;
		boolValue = boolTag.getFrom( msg);
		if ( boolValue!=null) {
			changeSet.recordChange( boolTag.getId(), MarketField.CONVERTIBLE, convertible, boolValue);
			convertible = boolValue;
		}

		boolTag = FixTags.FLOATING_TAG;
		boolValue = boolTag.getFrom( msg);
		if ( boolValue!=null) {
			changeSet.recordChange( boolTag.getId(), MarketField.FLOATING, floating, boolValue);
			floating = boolValue;
		}

		boolTag = FixTags.PERPETUAL_TAG;
		boolValue = boolTag.getFrom( msg);
		if ( boolValue!=null) {
			changeSet.recordChange( boolTag.getId(), MarketField.PERPETUAL, perpetual, boolValue);
			perpetual = boolValue;
		}

		tag = FixTags.BOND_CODE_TAG;
		strValue = tag.getFrom( msg);
		if ( strValue!=null) {
			changeSet.recordChange( tag.getId(), MarketField.BOND_CODE, bondCode, strValue);
			bondCode = strValue;
		}

		tag = FixTags.BOND_NAME_TAG;
		strValue = tag.getFrom( msg);
		if ( strValue!=null) {
			changeSet.recordChange( tag.getId(), MarketField.BOND_NAME, bondName, strValue);
			bondName = strValue;
		}

		tag = FixTags.MARKET_CODE_TAG;
		strValue = tag.getFrom( msg);
		if ( strValue!=null) {
			changeSet.recordChange( tag.getId(), MarketField.MARKET_CODE, marketCode, strValue);
			marketCode = strValue;
		}

		tag = FixTags.TRADE_CODE_TAG;
		strValue = tag.getFrom( msg);
		if ( strValue!=null) {
			changeSet.recordChange( tag.getId(), MarketField.TRADE_CODE, tradeCode, strValue);
			tradeCode = strValue;
		}

		boolTag = FixTags.HALTED_TAG;
		boolValue = boolTag.getFrom( msg);
		if ( boolValue!=null) {
			changeSet.recordChange( boolTag.getId(), MarketField.HALTED, halted, boolValue);
			halted = boolValue;
		}

		tag = FixTags.STATE_CODE_TAG;
		strValue = tag.getFrom( msg);
		if ( strValue!=null) {
			changeSet.recordChange( tag.getId(), MarketField.STATE_CODE, stateCode, strValue);
			stateCode = strValue;
		}

		tag = FixTags.PRODUCT_JSON_TAG;
		strValue = tag.getFrom( msg);
		if ( strValue!=null) {
			try {
				// As with bond data, text that is not a valid JSON object is logged together with
				// the raw value and leaves productJson unchanged.
				JSONObject jsonValue = new JSONObject( strValue);
				changeSet.recordChange( tag.getId(), MarketField.PRODUCT_JSON, productJson, jsonValue);
				productJson = jsonValue;
			} catch ( JSONException e) {
				CommonUtils2.logErrorMessage( "Invalid ASX Product JSON: " + e.getMessage() + ": " + strValue);
			}
		}

		tag = FixTags.PRODUCT_TYPE_TAG;
		strValue = tag.getFrom( msg);
		if ( strValue!=null) {
			changeSet.recordChange( tag.getId(), MarketField.PRODUCT_TYPE, productType, strValue);
			productType = strValue;
		}

		tag = FixTags.PRODUCT_CLASS_TAG;
		strValue = tag.getFrom( msg);
		if ( strValue!=null) {
			changeSet.recordChange( tag.getId(), MarketField.PRODUCT_CLASS, productClass, strValue);
			productClass = strValue;
		}

		tag = FixTags.PRODUCT_SUBTYPE_TAG;
		strValue = tag.getFrom( msg);
		if ( strValue!=null) {
			changeSet.recordChange( tag.getId(), MarketField.PRODUCT_SUBTYPE, productSubtype, strValue);
			productSubtype = strValue;
		}

		tag = FixTags.PRODUCT_CATEGORY_TAG;
		strValue = tag.getFrom( msg);
		if ( strValue!=null) {
			changeSet.recordChange( tag.getId(), MarketField.PRODUCT_CATEGORY, productCategory, strValue);
			productCategory = strValue;
		}

		tag = FixTags.PRODUCT_GROUP_TAG;
		strValue = tag.getFrom( msg);
		if ( strValue!=null) {
			changeSet.recordChange( tag.getId(), MarketField.PRODUCT_GROUP, productGroup, strValue);
			productGroup = strValue;
		}

		boolTag = FixTags.ACTIVE_TAG;
		boolValue = boolTag.getFrom( msg);
		if ( boolValue!=null) {
			changeSet.recordChange( boolTag.getId(), MarketField.ACTIVE, active, boolValue);
			active = boolValue;
		}

		intTag = FixTags.PRIORITY_TAG;
		intValue2 = intTag.getFrom( msg);
		if ( intValue2 != null) {
			changeSet.recordChange( intTag.getId(), MarketField.PRIORITY, priority, intValue2);
			priority = intValue2;
		}

		tag = FixTags.SEGMENTS_TAG;
		strValue = tag.getFrom( msg);
		if ( strValue!=null) {
			// String.split treats the separator as a regular expression and drops trailing empty
			// strings. For example, A, separator, B, separator gives the two elements A and B.
			String[] value = strValue.split( FixUtils.RS_STRING);
			changeSet.recordChange( tag.getId(), MarketField.SEGMENTS, segments, value);
			segments = value;
		}

		tag = FixTags.CATEGORY_TAG;
		strValue = tag.getFrom( msg);
		if ( strValue!=null) {
			changeSet.recordChange( tag.getId(), MarketField.CATEGORY, category, strValue);
			category = strValue;
		}

		tag = FixTags.SUBTYPE_TAG;
		strValue = tag.getFrom( msg);
		if ( strValue!=null) {
			changeSet.recordChange( tag.getId(), MarketField.SUBTYPE, subtype, strValue);
			subtype = strValue;
		}

		tag = FixTags.SUBCATEGORY_TAG;
		strValue = tag.getFrom( msg);
		if ( strValue!=null) {
			changeSet.recordChange( tag.getId(), MarketField.SUBCATEGORY, subcategory, strValue);
			subcategory = strValue;
		}

		boolTag = FixTags.FLAGGED_TAG;
		boolValue = boolTag.getFrom( msg);
		if ( boolValue!=null) {
			changeSet.recordChange( boolTag.getId(), MarketField.FLAGGED, flagged, boolValue);
			flagged = boolValue;
		}

		tag = FixTags.REGION_TAG;
		strValue = tag.getFrom( msg);
		if ( strValue!=null) {
			changeSet.recordChange( tag.getId(), MarketField.REGION, region, strValue);
			region = strValue;
		}

		tag = FixTags.MULTIPLIER;
		strValue = tag.getFrom( msg);
		if ( strValue!=null) {
			try {
				// Surrounding whitespace is trimmed before parsing, so " 100 " stores 100. Text
				// that is not a whole number in int range is logged and leaves multiplier as it
				// was, with no change recorded.
				int value = Integer.parseInt( strValue.trim());
				changeSet.recordChange( tag.getId(), MarketField.MULTIPLIER, multiplier, value);
				multiplier = value;
			} catch ( NumberFormatException e) {
				CommonUtils2.logErrorMessage( "Invalid multiplier: " + strValue);
			}
		}

		tag = FixTags.TRADING_CLASS;
		strValue = tag.getFrom( msg);
		if ( strValue!=null) {
			changeSet.recordChange( tag.getId(), MarketField.TRADING_CLASS, tradingClass, strValue);
			tradingClass = strValue;
		}

		tag = FixTags.LOCAL_SYMBOL;
		strValue = tag.getFrom( msg);
		if ( strValue!=null) {
			// This tag and the country and decimal places tags below are recorded with a null
			// MarketField, so their change entries carry only the tag id.
			changeSet.recordChange( tag.getId(), null, localSymbol, strValue);
			localSymbol = strValue;
		}

		tag = FixTags.COUNTRY;
		strValue = tag.getFrom( msg);
		if ( strValue!=null) {
			changeSet.recordChange( tag.getId(), null, country, strValue);
			country = strValue;
		}

		intTag = FixTags.DECIMAL_PLACES;
		intValue2 = intTag.getFrom( msg);
		if ( intValue2 != null) {
			changeSet.recordChange( intTag.getId(), null, decimalPlaces, intValue2);
			decimalPlaces = intValue2;
		}

		// the Impact effect (MarketField.IMPACT_EFFECT, asked by Impact's effect columns) is the status they show
		tag = FixTags.IMPACT_EFFECT;
		strValue = tag.getFrom( msg);
		if ( strValue!=null) {
			changeSet.recordChange( tag.getId(), MarketField.IMPACT_EFFECT, providerStatus, strValue);
			providerStatus = strValue;
		}
	}
	
	public String getProductSubtype() {
		return productSubtype;
	}

	public JSONObject getProductJson() {
		// With the switch on, a fresh default object comes back on every call, and the received
		// productJson is ignored but kept.
		return useDefaultProduct 
				? defaultProduct()
				: productJson;
	}
	
	public JSONObject getBondData() {
		// Returns the stored object itself, not a copy, so edits by the caller change what
		// getBondString later reads.
		return bondData;
	}
	
	public String getIssuer() {
		return issuer;
	}
	
	public String getExpiry() {
		return expiry;
	}

	// an unset flag counts as active
	public Boolean getActive() {
		return active == null ? true : active;
	}

	public String getStateCode() {
		return stateCode;
	}
	
	public String getCoupon() {
		return coupon;
	}
	
	public String getTradeCode() {
		return tradeCode;
	}

	public Boolean getConvertible() {
		return convertible;
	}

	public String getProductClass() {
		return productClass;
	}

	public String getProductType() {
		return productType;
	}

	public Boolean getCallable() {
		return callable;
	}

	public String getMarketCode() {
		return marketCode;
	}

	public String getProductCategory() {
		return productCategory;
	}

	public String getProductGroup() {
		return productGroup;
	}

	@Override
	public void reset( boolean all) {
		super.reset( all);
		// A partial reset (all false) runs only the base reset. A full one also clears the fields
		// below, while others such as issuer, coupon, expiry, sortOrder, term, multiplier and the
		// provider fields keep their values.
		if ( all) {
			bondData = null;
			maturity = null;
			redemption = null;
			bondCode = null;
			bondName = null;
			marketCode = null;
			stateCode = null;
			productJson = null;
			tradeCode = null;
			halted = null;
			productType = null;
			productClass = null;
			productSubtype = null;
			productCategory = null;
			productGroup = null;
			active = null;
			priority = null;
			segments = null;
			flagged = null;
			region = null;
		}
	}
	
	public String getRegion2() {
		return region;
	}

	/**
	 * The four fields below are always nulled afterwards. A change is recorded only when the old
	 * value is not blank.
	 */
	@Override
	public MktDataChangeSet newOptions() {
		// Each old value is recorded before its field is nulled, because recordChange is handed
		// the field's value at that moment. A null or empty field is still nulled, but without a
		// change entry.
		MktDataChangeSet changeSet = super.newOptions();
		if ( CommonUtils2.isNotEmpty( bondCode))
			changeSet.recordChange( FixTags.BOND_CODE_TAG.getId(), MarketField.BOND_CODE, bondCode, null);
		bondCode = null;
		if ( CommonUtils2.isNotEmpty( bondName))
			changeSet.recordChange( FixTags.BOND_NAME_TAG.getId(), MarketField.BOND_NAME, bondName, null);
		bondName = null;
		if ( CommonUtils2.isNotEmpty( productGroup))
			changeSet.recordChange( FixTags.PRODUCT_GROUP_TAG.getId(), MarketField.PRODUCT_GROUP, productGroup, null);
		productGroup = null;
		if ( CommonUtils2.isNotEmpty( productCategory))
			changeSet.recordChange( FixTags.PRODUCT_CATEGORY_TAG.getId(), MarketField.PRODUCT_CATEGORY, productCategory, null);
		productCategory = null;
		return changeSet;
	}

	public Integer getPriority() {
		return priority;
	}

	public String getBondCode() {
		return bondCode;
	}

	public String getBondName() {
		return bondName;
	}

	public String getMaturity() {
		return maturity;
	}

	public String getSubtype() {
		return subtype;
	}

	public String getSubcategory() {
		return subcategory;
	}

	public String getListingDate() {
		return listingDate;
	}
	
	public String getProductString( String key) {
		// Goes through getProductJson, so the default product is consulted when useDefaultProduct
		// is on. No product, or a JSONException when reading the key, gives null.
		JSONObject json = getProductJson();
		if ( json == null)
			return null;
		try {
			return json.getString( key);
		} catch ( JSONException e) {
			return null;
		}
	}
	
	// all keys but the last name nested objects; the last key names the string value
	public String getBondString( String... keys) {
		if ( bondData == null)
			return null;
		// At least one key is required. For keys a, b, c the loop steps from bondData into a, then
		// into b, and returns the string under c. Any JSONException along the path turns into
		// null.
		String key = keys[keys.length - 1];
		try {
			JSONObject json = bondData;
			if ( keys.length > 1)
				for ( int i = 0; i < keys.length - 1; i++) 
					json = json.getJSONObject( keys[i]);
			return json.getString( key);
		} catch ( JSONException e) {
			return null;
		}
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public String getCategory() {
		return category;
	}

	public int getTerm() {
		// Zero until a term tag arrives, since term is a plain int and reset does not clear it.
		return term;
	}

	public Boolean getFlagged() {
		return flagged;
	}

	@Override
	public String getCurrency() {
		// Falls back to the base currency when the trade code is blank.
		if ( CommonUtils2.isNotEmpty( getTradeCode()))
			return getTradeCode();
		return super.getCurrency();
	}

	public String getRedemption() {
		return redemption;
	}

	public Boolean getFloating() {
		return floating;
	}

	public Boolean getPerpetual() {
		return perpetual;
	}

	public String[] getSegments() {
		// Returns the array held by the record, so changing its elements changes the record.
		return segments;
	}

	public Boolean getHalted() {
		return halted;
	}

	public int getMultiplier() {
		return multiplier;
	}

	public String getTradingClass() {
		return tradingClass;
	}

	public String getLocalSymbol() {
		return localSymbol;
	}

	public String getCountry() {
		return country;
	}

	public int getDecimalPlaces() {
		return decimalPlaces;
	}

	public Boolean getLocked() {
		// locked is not declared in this class, so this returns the inherited field.
		return locked;
	}

	public Integer getPositionLimit() {
		// applyUpdate never writes this or the other fields declared from positionLimit on, except
		// providerStatus. They stay at their initial value unless code outside this class assigns
		// the public fields.
		return positionLimit;
	}

	public String[] getSupportedTimeZones() {
		return supportedTimeZones;
	}

	public String getPortfolioLabel() {
		return portfolioLabel;
	}

	public Boolean getMarginable() {
		return marginable;
	}

	public Boolean getProviderFlag() {
		return providerFlag;
	}

	/**
	 * Returns null when there is no provider data or the key is absent.
	 */
	public String getProviderValue( String key) {
		return providerData == null ? null : providerData.optString( key, null);
	}

	// all ids but the last name nested objects; the last id names the string value
	public String getProviderSpecificValue( String... ids) {
		if ( providerData == null)
			return null;
		JSONObject json = providerData;
		// optJSONObject gives null for a missing or non-object level, and the loop stops there, so
		// a broken path yields null without an exception. ids must hold at least one element, and
		// the last one names the string.
		for ( int i = 0; i < ids.length - 1 && json != null; i++)
			json = json.optJSONObject( ids[i]);
		return json == null ? null : json.optString( ids[ids.length - 1], null);
	}

	/** Empty until the quote brings the Impact effect: the effect columns take a String and show no icon for an empty one. */
	public String getProviderStatus() {
		return CommonUtils2.nullToEmpty( providerStatus);
	}

	public String getProviderName() {
		return providerName;
	}

	public String getPaxosFlag() {
		return paxosFlag;
	}

	public String getPaxosLabel() {
		return paxosLabel;
	}

	public String getStrategy() {
		return strategy;
	}

	public Boolean getFractional() {
		return fractional;
	}

	public String getSnapshotFlag() {
		return snapshotFlag;
	}

	public Boolean getAvailable() {
		return available;
	}

	public JSONObject getPriceRules() {
		return priceRules;
	}

	public Boolean getCloseOnly() {
		return closeOnly;
	}

	public JSONObject getPriceIncrements() {
		return priceIncrements;
	}

	public Boolean getOvernightTradable() {
		return overnightTradable;
	}

	public String getMarketRule() {
		return marketRule;
	}

	public String getValidExchanges() {
		return validExchanges;
	}

}
