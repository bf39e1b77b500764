/*
 * Holds one row's account figures as strings, filled by applyValues from a key-to-value map with
 * keys such as "nl", "mv" and "foh". Each present key is stored through a setter, and absent keys
 * keep their earlier values, so repeated calls merge updates. Several getters and setters touch
 * fields whose names differ from the method names, so to find where a key lands, follow its
 * setter. PartitionAllocationDataAdapter reads the values back by key. The "af" value is parsed
 * into accountBalances, one AccountNotice per NAV_FLAGS key.
 */
package portfolio;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import account.AccountNotice;
import app.colors.ArgbColor;
import app.message.IntStringMap;
import app.text.tags.FixTag;
import common.BaseUtils;
import utils.CommonUtils2;
import utils.NumberUtils;

public class AccountValues {

	public String accountId;
	public String subAccountCode;
	public String capability;
	public String marketCode;
	public String unrealizedPnl;
	public String unrealizedPnlPct;
	public String dailyPnl;
	public String unformattedDailyPnl;
	public String dailyPnlPct;
	public String fundsOnHold;
	public String excessLiquidity;
	public String netLiquidation;
	public String maintenanceMargin;
	public String cashValue;
	public String sma;
	public String buyingPowerMarginCode;
	public String excessLiquidityValue;
	public String unformattedNetLiquidation;
	public String unformattedBuyingPower;
	public String realizedPnl;
	public String delta;
	public String theta;
	public String vega;
	public String fundsOnHoldValue;
	public String buyingPower;
	public String unformattedBuyingPowerValue;
	public String totalCashValue;
	public String unformattedCashValue;
	public String allocationFilter;
	/**
	 * Set from key "cs" through setQualified. isHasCapability returns it alone, while isQualified
	 * also requires a usable "p" value.
	 */
	public boolean hasCapability;
	public boolean hasMarketInfo;
	/**
	 * Once a map carries key "t" this turns true, and applyValues never clears it.
	 */
	public boolean isTotals;
	/**
	 * Written from key "ia", which also marks the row as root.
	 */
	public String intervalName;


	/**
	 * Parses with NumberUtils.parseDoubleSafe and returns false when the result is null or a value
	 * CommonUtils2 classes as a special double.
	 */
	public static boolean isValidNumber(final String str) {
		Double dbl = NumberUtils.parseDoubleSafe(str);
		return !CommonUtils2.isNullOrSpecialDouble(dbl);
	}

	/**
	 * Stores the notice only when parseNotice returns non-null, so a failed parse keeps any
	 * earlier entry for that code.
	 */
	private void putBalance(final String keyValueSrc, final String code) {
		AccountNotice entry = AccountNotice.parseNotice(keyValueSrc, code);
		if (entry != null) {
			accountBalances.put(code, entry);
		}
	}

	/**
	 * Filled from key "mv", the same key that also fills netLiquidation.
	 */
	public String marketValue;
	public boolean isRoot;
	public boolean isReadOnly;

	/**
	 * Keys under which setAllocationFilter stores parsed notices. The list is unmodifiable, so it
	 * can be shared by all instances.
	 */
	public final static List<String> NAV_FLAGS = Collections.unmodifiableList(
			Arrays.asList("el", "foh", "bal", "marg", "fund", "nl",
					"TotalCashValue"));
	/**
	 * Keyed by NAV_FLAGS entries. The copy constructor hands this same map object to the copy, so
	 * a put through either object is seen by both.
	 */
	public Map<String, AccountNotice> accountBalances = new HashMap<>();

	public final void setDelta(String value) {
		delta = value;
	}

	/**
	 * Returns the key "el" value that setExcessLiquidityValue stores;
	 * PartitionAllocationDataAdapter.EXCESS_LIQUIDITY reads it here.
	 */
	public String getRealizedPnlRaw() {
		return excessLiquidityValue;
	}

	public final void setExcessLiquidityValue(String value) {
		excessLiquidityValue = value;
	}

	/**
	 * Leaves allocationFilter untouched. It parses the same value once per NAV_FLAGS key, so one
	 * "af" value can add up to seven entries to accountBalances.
	 */
	public final void setAllocationFilter(final String value) {
		NAV_FLAGS.forEach(k -> putBalance(value, k));
	}

	/**
	 * Returns the field that setFundsOnHoldId fills from key "fp".
	 */
	public String getDefaultCode() {
		return excessLiquidity;
	}

	public final void setFundsOnHoldId(final String value) {
		this.excessLiquidity = value;
	}

	public String getUnrealizedPnl() {
		return unrealizedPnl;
	}

	public final void setUnrealizedPnl(final String value) {
		this.unrealizedPnl = value;
	}

	public String getFundsOnHoldValue() {
		return fundsOnHoldValue;
	}

	public final void setFundsOnHoldValue(String value) {
		fundsOnHoldValue = value;
	}

	/**
	 * Returns the colour parsed from the key "cl" value when that value is non-empty, otherwise
	 * ArgbColor.GRAY.
	 */
	public int getBalanceCount() {
		return BaseUtils.isNotEmpty(subAccountCode) ? ArgbColor.parseHex(subAccountCode) : ArgbColor.GRAY;
	}

	public String getIntervalName() {
		return intervalName;
	}

	public final void setIntervalName(final String value) {
		intervalName = value;
	}

	public String getAccountId() {
		return accountId;
	}
	public void setAccountId(final String accountId) {
		this.accountId = accountId;
	}
	public boolean isHasCapability() {
		return hasCapability;
	}

	public final void setRoot(final boolean flag) {
		isRoot = flag;
	}

	public boolean isRootFlag() {
		return isRoot;
	}

	public final void setReadOnly(final boolean flag) {
		isReadOnly = flag;
	}

	public boolean isReadOnlyFlag() {
		return isReadOnly;
	}

	public String getMarketValue() {
		return marketValue;
	}

	public final void setMarketValue(String value) {
		marketValue = value;
	}

	public String getNetLiquidation() {
		return netLiquidation;
	}

	public final void setNetLiquidation(String value) {
		this.netLiquidation = value;
	}

	/**
	 * Reads the field that setMaintenanceMargin fills from key "mm".
	 */
	public String getMaintenanceMargin() {
		return buyingPowerMarginCode;
	}

	/**
	 * Reads the key "a" value stored by setAccountCode; the "af" key never reaches this field.
	 */
	public String getAccountCode() {
		return allocationFilter;
	}

	public final void setMaintenanceMargin(String value) {
		buyingPowerMarginCode = value;
	}

	public final void setAccountCode(String value) {
		allocationFilter = value;
	}

	public final void setHasMarketInfo(boolean flag) {
		hasMarketInfo = flag;
	}

	public Map<String, AccountNotice> getAccountBalances() {
		return accountBalances;
	}

	/**
	 * Returns the key "nl" value stored by setNetLiquidationRaw;
	 * PartitionAllocationDataAdapter.NET_LIQUIDATION reads it through this getter.
	 */
	public String getExcessLiquidity() {
		return unformattedNetLiquidation;
	}

	/**
	 * A key is applied only when the map holds a non-null value for it, so a map with one key
	 * changes one field and keeps the rest. Applying the same map twice gives the same fields,
	 * although the "af" step re-parses and re-puts balances.
	 */
	public void applyValues(Map<String, String> map) {
		String val = map.get("cl");
		if (val != null) {
			setSubAccountCode(val);
		}
		val = map.get("bcl");
		if (val != null) {
			setCapability(val);
		}
		val = map.get("c");
		if (val != null) {
			setMarketCode(val);
		}
		val = map.get("p");
		if (val != null) {
			setSma(val);
		}
		val = map.get("fp");
		if (val != null) {
			setFundsOnHoldId(val);
		}
		// Key "mv" is read here and again further down, so one call stores the same value in both
		// netLiquidation and marketValue.
		val = map.get("mv");
		if (val != null) {
			setNetLiquidation(val);
		}
		val = map.get("ap");
		if (val != null) {
			setMaintenanceMarginRaw(val);
		}
		val = map.get("cb");
		if (val != null) {
			setCapabilityRaw(val);
		}
		val = map.get("fupl");
		if (val != null) {
			setUnrealizedPnl(val);
		}
		val = map.get("uplp");
		if (val != null) {
			setUnrealizedPnlPct(val);
		}
		val = map.get("dpl");
		if (val != null) {
			setDailyPnl(val);
		}
		val = map.get("udpl");
		if (val != null) {
			setUnformattedDailyPnl(val);
		}
		val = map.get("pdpl");
		if (val != null) {
			setDailyPnlPct(val);
		}
		// Parsed by FixTag.parseBoolean into hasCapability, which is one half of isQualified's
		// test.
		val = map.get("cs");
		if (val != null) {
			setQualified(FixTag.parseBoolean(val));
		}
		val = map.get("a");
		if (val != null) {
			setAccountCode(val);
		}
		val = map.get("rpl");
		if (val != null) {
			setRealizedPnl(val);
		}
		val = map.get("nl");
		if (val != null) {
			setNetLiquidationRaw(val);
		}
		val = map.get("unl");
		if (val != null) {
			setUnformattedNetLiquidation(val);
		}
		val = map.get("el");
		if (val != null) {
			setExcessLiquidityValue(val);
		}
		val = map.get("mm");
		if (val != null) {
			setMaintenanceMargin(val);
		}
		val = map.get("sm");
		if (val != null) {
			setSmaValue(val);
		}
		val = map.get("idt");
		if (val != null) {
			setDelta(val);
		}
		val = map.get("gt");
		if (val != null) {
			setTheta(val);
		}
		val = map.get("gv");
		if (val != null) {
			setVega(val);
		}
		val = map.get("foh");
		if (val != null) {
			setFundsOnHoldValue(val);
		}
		val = map.get("fbpwr");
		if (val != null) {
			setBuyingPower(val);
		}
		val = map.get("ubpwr");
		if (val != null) {
			setUnformattedBuyingPower(val);
		}
		val = map.get("TotalCashValue");
		if (val != null) {
			setTotalCashValue(val);
		}
		val = map.get("tcvr");
		if (val != null) {
			setUnformattedCash(val);
		}
		val = map.get("mv");
		if (val != null) {
			setMarketValue(val);
		}
		val = map.get("af");
		if (val != null) {
			setAllocationFilter(val);
		}
		// A null result from IntStringMap.toBooleanObject leaves hasMarketInfo unchanged.
		Boolean bTag = IntStringMap.toBooleanObject(map.get("mi"));
		if (bTag != null) {
			setHasMarketInfo(bTag);
		}
		// Neither this root flag nor the read-only flag below is ever set back to false, so once
		// set they persist through later merges.
		val = map.get("ia");
		if (val != null) {
			setIntervalName(val);
			setRoot(true);
		}
		// Unlike the other keys, which accept any non-null string including "", key "ro" counts
		// only when it is non-empty.
		val = map.get("ro");
		if (BaseUtils.isNotEmpty(val)) {
			setReadOnly(true);
		}
		isTotals = isTotals || (map.get("t") != null);
	}

	public final void setNetLiquidationRaw(String value) {
		unformattedNetLiquidation = value;
	}

	/**
	 * Returns the key "ap" value that setMaintenanceMarginRaw stores.
	 */
	public String getCapabilityValue() {
		return maintenanceMargin;
	}

	/**
	 * Returns the key "p" value that setSma stores, the same field isQualified checks.
	 */
	public String getSma() {
		return fundsOnHold;
	}

	public final void setMaintenanceMarginRaw(String value) {
		maintenanceMargin = value;
	}

	public final void setSma(String value) {
		fundsOnHold = value;
	}

	public String getCapability() {
		return capability;
	}

	public String getRealizedPnl() {
		return realizedPnl;
	}

	public final void setCapability(String value) {
		capability = value;
	}

	public final void setRealizedPnl(final String value) {
		realizedPnl = value;
	}

	public String getBuyingPower() {
		return buyingPower;
	}

	public String getSmaValue() {
		return sma;
	}

	public final void setBuyingPower(final String value) {
		buyingPower = value;
	}

	public final void setSmaValue(final String value) {
		sma = value;
	}

	public String getMarketCode() {
		return marketCode;
	}

	public String getTheta() {
		return theta;
	}

	public final void setMarketCode(String value) {
		marketCode = value;
	}

	public final void setTheta(final String value) {
		theta = value;
	}

	public String getCashValue() {
		return totalCashValue;
	}

	public boolean isTotals() {
		return isTotals;
	}

	public final void setTotalCashValue(String value) {
		totalCashValue = value;
	}

	public String getUnformattedBuyingPower() {
		return unformattedBuyingPowerValue;
	}

	public final void setQualified(final boolean flag) {
		hasCapability = flag;
	}

	public final void setUnformattedBuyingPower(String value) {
		unformattedBuyingPowerValue = value;
	}

	/**
	 * True only when "cs" parsed as true and the "p" value passes isValidNumber.
	 */
	public boolean isQualified() {
		return hasCapability && isValidNumber(fundsOnHold);
	}

	public String getUnformattedCash() {
		return unformattedCashValue;
	}

	public String getSubAccountCode() {
		return subAccountCode;
	}

	public final void setUnformattedCash(String value) {
		unformattedCashValue = value;
	}

	public final void setSubAccountCode(String value) {
		subAccountCode = value;
	}

	public String getUnformattedDailyPnl() {
		return unformattedDailyPnl;
	}

	/**
	 * Returns the key "cb" value, which setCapabilityRaw writes into cashValue.
	 */
	public String getCashValueRaw() {
		return cashValue;
	}

	public final void setUnformattedDailyPnl(String value) {
		unformattedDailyPnl = value;
	}

	public final void setCapabilityRaw(final String value) {
		cashValue = value;
	}

	/**
	 * Returns the key "unl" value that setUnformattedNetLiquidation stores. This differs from
	 * getUnformattedBuyingPower, which returns the "ubpwr" value.
	 */
	public String getUnformattedNetLiquidation() {
		return unformattedBuyingPower;
	}

	public String getDailyPnl() {
		return dailyPnl;
	}

	public final void setUnformattedNetLiquidation(final String value) {
		unformattedBuyingPower = value;
	}

	public final void setDailyPnl(final String value) {
		dailyPnl = value;
	}

	public String getUnrealizedPnlPct() {
		return unrealizedPnlPct;
	}

	public String getDailyPnlPct() {
		return dailyPnlPct;
	}

	public final void setUnrealizedPnlPct(String value) {
		unrealizedPnlPct = value;
	}

	public final void setDailyPnlPct(String value) {
		dailyPnlPct = value;
	}

	public String getVega() {
		return vega;
	}

	public String getDelta() {
		return delta;
	}

	public final void setVega(String value) {
		vega = value;
	}

	/**
	 * Every field is copied by assignment. The strings and booleans become independent, but
	 * accountBalances ends up as the same map object in both instances.
	 */
	public AccountValues(final AccountValues src) {
		accountId = src.accountId;
		subAccountCode = src.subAccountCode;
		capability = src.capability;
		marketCode = src.marketCode;
		unrealizedPnl = src.unrealizedPnl;
		unrealizedPnlPct = src.unrealizedPnlPct;
		dailyPnl = src.dailyPnl;
		unformattedDailyPnl = src.unformattedDailyPnl;
		dailyPnlPct = src.dailyPnlPct;
		fundsOnHold = src.fundsOnHold;
		excessLiquidity = src.excessLiquidity;
		netLiquidation = src.netLiquidation;
		maintenanceMargin = src.maintenanceMargin;
		cashValue = src.cashValue;
		sma = src.sma;
		buyingPowerMarginCode = src.buyingPowerMarginCode;
		excessLiquidityValue = src.excessLiquidityValue;
		unformattedNetLiquidation = src.unformattedNetLiquidation;
		unformattedBuyingPower = src.unformattedBuyingPower;
		realizedPnl = src.realizedPnl;
		delta = src.delta;
		theta = src.theta;
		vega = src.vega;
		fundsOnHoldValue = src.fundsOnHoldValue;
		buyingPower = src.buyingPower;
		unformattedBuyingPowerValue = src.unformattedBuyingPowerValue;
		totalCashValue = src.totalCashValue;
		unformattedCashValue = src.unformattedCashValue;
		allocationFilter = src.allocationFilter;
		hasCapability = src.hasCapability;
		hasMarketInfo = src.hasMarketInfo;
		isTotals = src.isTotals;
		intervalName = src.intervalName;
		marketValue = src.marketValue;
		accountBalances = src.accountBalances;
		isRoot = src.isRoot;
		isReadOnly = src.isReadOnly;
	}

	/**
	 * All fields start null or false and the balances map starts empty until applyValues runs.
	 */
	public AccountValues() {
	}
}
