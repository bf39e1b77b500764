package contract;

import app.contract3.SecType;
import app.contract3.SecurityType;

import app.ids.StringIds;

import app.message.FixMessage;

import app.resources.AndroidResources;

import atws.shared.persistent.TwsPersistentSettings;

import java.util.ArrayList;
import java.util.List;

import utils.VectorList;

import static com.connection.fix.FixUtils.GS_STRING;
import static com.connection.fix.FixUtils.RS_STRING;
import static common.BaseUtils.isNotEmpty;
import static app.text.tags.FixTags.EXCHANGE_TAG;
import static app.text.tags.FixTags.EXPIRY_TAG;
import static app.text.tags.FixTags.FILTER_STRING_TAG;
import static app.text.tags.FixTags.ISSUER_LIST_TAG;
import static app.text.tags.FixTags.LOCAL_SYMBOL_TAG;
import static app.text.tags.FixTags.PRECISION_TAG;
import static app.text.tags.FixTags.SYMBOLS_TAG;
import static app.text.tags.FixTags.SYMBOL_TAG;
import static utils.CommonUtils2.isEmptyCollection;
import static utils.CommonUtils2.logErrorMessage;
import static utils.StringUtils.split;
import static utils.StringUtils.splitLegacy;

public class ContractInfo extends FixMessage {
	public boolean customFilter;
	public String customFilterValue;
	public String issuer;

	public ContractInfo() {
		super("");
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String getLocalSymbol() {
		return LOCAL_SYMBOL_TAG.getFrom(this);
	}

	public String getSymbol() {
		return SYMBOL_TAG.getFrom(this);
	}

	public int getPrecision() {
		return PRECISION_TAG.getFrom(this);
	}

	public String getExpiry() {
		return EXPIRY_TAG.getFrom(this);
	}

	public String getExchange() {
		return EXCHANGE_TAG.getFrom(this);
	}

	/** The server said the user has no trading permission for this contract (0 under has_trading_permission). */
	public boolean needsTradingPermission() {
		Integer hasPermission = app.text.tags.FixTags.HAS_TRADING_PERMISSION.getFrom(this);
		return hasPermission != null && hasPermission.intValue() == 0;
	}

	public String getFilterString() {
		return FILTER_STRING_TAG.getFrom(this);
	}

	/**
	 * Example: "A;B" gives [A, B] with no default, while "A;true" goes through parseValues and
	 * gives [A] with default A.
	 */
	public TypeGroupSection.ValuesWithDefault getFilterValues() {
		String filterString = getFilterString();

		// Two formats: RS-separated text or text with ";true" goes through parseValues, and
		// anything else is a plain ";" list with no default. An empty filter string gives an
		// empty list.
		return !isNotEmpty(filterString)
				? new TypeGroupSection.ValuesWithDefault<String>(new ArrayList<String>(0))
				: filterString.contains(RS_STRING) || filterString.contains(";true")
				? TypeGroupSection.parseValues(filterString)
				: new TypeGroupSection.ValuesWithDefault<String>(splitLegacy(filterString, ";"));
	}

	/**
	 * Only bag types get a computed label. It is the local-symbol type's alternate label when
	 * legacy option chains are hidden and one exists, otherwise its normal label. An active custom
	 * filter replaces that label, and disabled replaces both with the CONTRACT_DISABLED string.
	 * Other types return the type's alt name, and disabled has no effect.
	 */
	public String getDisplayText() {
		SecType type = SecType.fromCode(getSymbol());

		if (type.isBagType()) {
			SecurityType secType = SecurityType.fromCode(getLocalSymbol());

			String result = (!TwsPersistentSettings.instance.isShowLegacyOptionChains() && secType.getAltLabel() != null) ? secType.getAltLabel() : secType.getLabel();
			if (isCustomFilter()) {
				result = getCustomFilterValue();
			}

			return disabled ? AndroidResources.getString(StringIds.CONTRACT_DISABLED) : result;
		}

		return type.getAltName();
	}

	/**
	 * getDisplayText reads it directly, and SelectorParams copies it into m_skipLimitsCheck.
	 */
	public boolean disabled = false;

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public boolean isDisabled() {
		return disabled;
	}

	/**
	 * Entries are split on RS and each entry on GS: the first part is the id and the second part,
	 * if present, is the label. Example: entries "A" GS "Alpha" and "B" give FilterValue(A, Alpha)
	 * and FilterValue(B, B). An empty tag gives an empty list, and an entry that splits into
	 * nothing is logged and skipped.
	 */
	public List<BondFilteringCommand.FilterValue<String>> getIssuerList() {
		final List<BondFilteringCommand.FilterValue<String>> result = new ArrayList<BondFilteringCommand.FilterValue<String>>();
		String il = ISSUER_LIST_TAG.getFrom(this);
		if (isNotEmpty(il)) {
			final List<String> items = split(il, RS_STRING);
			for (String item : items) {
				List<String> parts = split(item, GS_STRING);
				if (!isEmptyCollection(parts)) {
					String id = parts.get(0);
					String displayText = parts.size()>1?parts.get(1):id;
					BondFilteringCommand.FilterValue<String> value = new BondFilteringCommand.FilterValue<String>(id, displayText);
					result.add(value);
				} else {
					logErrorMessage(String.format("contract.TypeGroupSection.issuerList failed to parse \"%s\" from \"%s\"", parts, il));
				}
			}
		}
		return result;
	}

	public String getSymbolsString() {
		return SYMBOLS_TAG.getFrom(this);
	}

	public VectorList getSymbols() {
		String symbols = getSymbolsString();
		// Symbols are separated by ";". No symbols give an empty list.
		return isNotEmpty(symbols) ? splitLegacy(symbols, ";") : new VectorList();
	}

	/**
	 * Backing field of setIncludeNonTradable and isIncludeNonTradable; SelectorParams copies it
	 * into its own isSupportFilter.
	 */
	public boolean isSupportFilter;

	public void setIncludeNonTradable(boolean includeNonTradable) {
		isSupportFilter = includeNonTradable;
	}

	public boolean isIncludeNonTradable() {
		return isSupportFilter;
	}

	/**
	 * Both values are set together. For bag types, getDisplayText shows filterValue while value is
	 * true, and SelectorParams copies value into m_active.
	 */
	public void setCustomFilter(boolean value, String filterValue) {
		customFilter = value;
		customFilterValue = filterValue;
	}

	public boolean isCustomFilter() {
		return customFilter;
	}

	public String getCustomFilterValue() {
		return customFilterValue;
	}

	/**
	 * Copied into SelectorParams.m_displayName, which getDescription returns.
	 */
	public String displayName;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
