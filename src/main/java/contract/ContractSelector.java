/*
 * Holds the state of choosing one contract from a ContractInfo entry and drives the server
 * requests that resolve it; subclasses supply the abstract callbacks that show progress, ask the
 * user and receive results. initialize must run first: it builds SelectorParams, fills in conid,
 * symbol, security type and search text, and works out m_needsResolution. It then asks for a
 * selection, sets a stub pending result for event contracts, or calls addToWatchlist.
 * addToWatchlist, requestMassContracts, searchContract and updateStrikes send requests through the
 * Control singleton and answer through the callbacks. getLookupKey and buildLookupKey turn the
 * current selection into the key those requests use.
 */
package contract;

import app.contract3.ChainListener;
import app.contract3.ContractDescription;
import app.contract3.ContractDetails;
import app.contract3.ContractListener;
import app.contract3.ContractResultList;
import app.contract3.OptionChainMessage;
import app.contract3.OrderMessageBuilder;
import app.contract3.PairListener;
import app.contract3.RecordListener;
import app.contract3.SecType;
import app.contract3.SecurityType;

import control.AllowedFeatures;
import control.Control;
import control.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import utils.CommonUtils2;
import utils.VectorList;

import static common.BaseUtils.equalObjects;
import static common.BaseUtils.isNotEmpty;
import static common.BaseUtils.isEmpty;
import static common.BaseUtils.isNotPositive;
import static utils.CommonUtils2.isEmptyCollection;

public abstract class ContractSelector {

	/**
	 * Set by initialize; the needs* checks read it, so they must not run before initialize.
	 */
	public SelectorParams m_params;

	public OptionChainMessage m_searchContext;

	public String m_conid;

	public String m_symbol;

	/**
	 * Also feeds buildLookupKey (conId and extra info) and getLookupKey (listing exchange).
	 */
	public ContractDescription m_selectedOption;

	public String m_filterText;

	public String m_exchange;

	/**
	 * Set by addToWatchlist when quickAdd is NONE, or by initialize for event contracts, in both
	 * cases just before onPendingResultSet.
	 */
	public ContractDetails m_pendingResult;

	/**
	 * Snapshot of needsSelection taken by updateNeedsResolution; requestMassContracts selects a
	 * lone result automatically only while it is false.
	 */
	public boolean m_needsResolution;

	/**
	 * Holds the precision value from SelectorParams. When it fails the positive check,
	 * buildLookupKey falls back to the option's conId or the context's round.
	 */
	public int m_requestType;

	public SecType m_securityType;

	public SecurityType m_lookup;

	public String m_searchText;

	/**
	 * Copied from SelectorParams.isActive, which in turn comes from ContractInfo.isCustomFilter.
	 */
	public boolean m_tradable;

	public void setSymbol(String symbol) {
		m_symbol = symbol;
	}

	/**
	 * True while no conid is picked and the filter list has entries; initialize leaves m_conid
	 * null when there are several entries outside impact mode.
	 */
	public boolean needsConidChoice() {
		return m_conid == null && !getParams().getFilterValues().getValues().isEmpty();
	}

	/**
	 * Needs an empty search text and no chosen option, plus either a searchable type or one of the
	 * two option-chain cases.
	 */
	public boolean needsOptionSelection() {
		return (isEmpty(m_searchText) && m_selectedOption == null && (searchableTypes.contains(m_securityType) || isOptionChainReplace() || isOptionChainAdd()));
	}

	public boolean needsSymbolChoice() {
		return m_symbol == null && !getParams().getSymbols().isEmpty();
	}

	public boolean needsExchangeChoice() {
		return m_exchange == null && exchangeTypes.contains(m_securityType);
	}

	/**
	 * A non-empty search text suppresses every choice, because getLookupKey then uses the search
	 * text directly.
	 */
	public boolean needsSelection() {
		return (isEmpty(m_searchText) && (needsConidChoice()
			|| needsSymbolChoice()
			|| needsExchangeChoice()
			|| needsSecondarySelection()));
	}

	public abstract void showProgress(int reason);

	public abstract void onSearchFailed(String searchText, String error);

	public abstract void onMassContractsFailed(String error);

	public abstract void onQuickAddResult(ContractDetails cds, QuickAddToWatchlist quickAdd);

	public abstract void onAddFailed(String error);

	public abstract void onMassContractsResult(OrderMessageBuilder omb, TypeGroupSection tgs);

	public abstract void onContractFound(String text, ContractResultList crl);

	public abstract void onPendingResultSet();

	public abstract boolean needsSecondarySelection();

	public abstract void onStrikesUpdated(String exchange, String symbol, VectorList strikes, VectorList allStrikes);

	public abstract void onStrikesFailed(String reason);

	public abstract void onSelectionRequired(QuickAddToWatchlist quickAddType);

	/**
	 * Shows progress reason 1 and returns the cancel id from Control. The listener logs failures
	 * and reports either onSearchFailed or onContractFound, each with the original text.
	 */
	public String searchContract(final String text, ContractMessage.SearchBy searchBy, String orderType, ContractMessage.SearchType searchType, String exchange, String currency) {
		showProgress(1);
		ChainListener listener = new ChainListener() {
			@Override
			public void onError(String resp) {
				CommonUtils2.logErrorMessage("ContractCommand.fail for text '" + text + "', reason=" + resp);
				onSearchFailed(text, resp);
			}

			@Override
			public void onResult(ContractResultList msg) {
				if (CommonUtils2.isExtLogEnabled())
					CommonUtils2.logMessage("ContractCommand.OK message=" + msg);
				onContractFound(text, msg);
			}
		};

		String cancelId = Control.getInstance().searchContracts(text,
				searchBy,
				orderType,
				listener,
				searchType,
				exchange,
				currency);
		return cancelId;
	}

	/**
	 * Types for which needsOptionSelection asks the user to pick a specific option before adding.
	 */
	public static final List<SecType> searchableTypes = new ArrayList<SecType>(
			Arrays.asList(new SecType[] {
					SecType.FUTURES, SecType.OPTIONS,
					SecType.FUTURES_OPTIONS, SecType.WARRANT, SecType.BAG, SecType.BOND
			}));

	/**
	 * Types for which needsExchangeChoice requires an exchange.
	 */
	public static final List<SecType> exchangeTypes = new ArrayList<SecType>(
			Arrays.asList(new SecType[] {
					SecType.OPTIONS, SecType.FUTURES_OPTIONS, SecType.WARRANT
			}));

	/**
	 * Resolves the current lookup key to a record and requests its contract details. With a
	 * quick-add action, the details go to onQuickAddResult. With NONE, they are stored in
	 * m_pendingResult before onPendingResultSet, so the subclass can read them through
	 * getPendingResult.
	 */
	public void addToWatchlist(final QuickAddToWatchlist quickAdd) {
		showProgress(4);

		String lookupKey = getLookupKey();

		Record record = Control.getInstance().getRecordByConidEx(lookupKey);

		RecordListener listener;

		if (quickAdd != QuickAddToWatchlist.NONE) {
			listener = new RecordListener() {
				@Override
				public void onError(String resp) {
					onAddFailed(resp);
				}

				@Override
				public void onRecord(ContractDetails cds) {
					onQuickAddResult(cds, quickAdd);
				}
			};
		} else {
			listener = new RecordListener() {
				@Override
				public void onError(String resp) {
					onAddFailed(resp);
				}

				@Override
				public void onRecord(ContractDetails result) {
					m_pendingResult = result;
					onPendingResultSet();
				}
			};
		}

		// FOREX records use forceContractDetails; every other type goes through
		// requestContractDetails.
		if (SecType.FOREX.equals(getSecurityType())) {
			record.forceContractDetails(listener, null);
		} else {
			record.requestContractDetails(listener, null);
		}
	}

	/**
	 * Stamps the builder with the lookup key built from the builder's own symbol and with the
	 * current type before fetching.
	 */
	public void requestMassContracts(final OrderMessageBuilder omb) {
		omb.withExchange(buildLookupKey(omb.getSymbol()))
			.withSecType(m_securityType);

		Control.getInstance().fetchMassContracts(

				omb,

				new ContractListener() {
					@Override
					public void onError(String resp) {
						if (CommonUtils2.isExtLogEnabled())
							CommonUtils2.logMessage("MassContracts FAIL: " + resp);

						onMassContractsFailed(resp);
					}

					@Override
					public void onGroup(TypeGroupSection tgs) {
						if (CommonUtils2.isExtLogEnabled()) {
							CommonUtils2.logMessage("MassContracts OK: " + tgs);
						}

						int itemCount = tgs.getItemCount();
						// A single result with nothing left to choose is selected at once, which
						// leads to addToWatchlist(NONE); otherwise the whole section goes to the
						// subclass.
						if (!m_needsResolution && itemCount == 1) {
							ContractDescription cd = tgs.getFirstItem();
							selectOption(cd);
						} else {
							onMassContractsResult(omb, tgs);
						}
					}
				});
	}

	/**
	 * Requests strikes for the key built from symbol; onStrikesUpdated receives the symbol and
	 * exchange passed here together with the two lists from the reply.
	 */
	public void updateStrikes(final String symbol, final String exchange) {
		String key = buildLookupKey(symbol);

		PairListener listener = new PairListener() {
			@Override
			public void onError(String error) {
				CommonUtils2.logErrorMessage("StrikesCommand.fail reason=" + error);
				onStrikesFailed(error);
			}

			@Override
			public void onPair(VectorList one, VectorList two) {
				onStrikesUpdated(symbol, exchange, one, two);
			}
		};

		Control.getInstance().requestStrikes(key, m_securityType, exchange, listener);
	}

	public String getFilterText() {
		return m_filterText;
	}

	public void setFilterText(String filterText) {
		m_filterText = filterText;
	}

	public SecType getSecurityType() {
		return m_securityType;
	}

	public String getSecTypeText() {
		return m_securityType != null ? m_securityType.getCode() : null;
	}

	public SelectorParams getParams() {
		return m_params;
	}

	public boolean isTradable() {
		return m_tradable;
	}

	/**
	 * Shorthand for initialize with needsResolution false, so the automatic step at the end always
	 * runs.
	 */
	public void initialize(OptionChainMessage optionChain, ContractInfo ci, QuickAddToWatchlist quickAddType) {
		initialize(optionChain, ci, false, quickAddType);
	}

	/**
	 * Passing needsResolution as true skips only the final step; all fields are still recomputed.
	 */
	public void initialize(OptionChainMessage optionChain, ContractInfo ci, boolean needsResolution, QuickAddToWatchlist quickAddType) {
		m_params = new SelectorParams(ci);
		// Assigned before the conid choice below, so getSearchContext() there returns optionChain.
		m_searchContext = optionChain;
		TypeGroupSection.ValuesWithDefault<String> localSymbols = m_params.getFilterValues();

		// Example: filter values [X] give m_conid X. With [X, Y] in impact mode, the result is the
		// context's trading class if it is in the list, else X. Outside impact mode the result is
		// null, which makes needsConidChoice true. An empty list also gives null.
		if (localSymbols.getValues().size() == 1) {
			m_conid = localSymbols.getValues().get(0);
		} else if (localSymbols.getValues().size() > 0) {
			if (AllowedFeatures.isImpact()) {
				m_conid = localSymbols.getValues().contains(optionChain.getTradingClass2()) ? getSearchContext().getTradingClass2() :
				    localSymbols.getValues().get(0);
			} else {
				m_conid = null;
			}
		} else {
			m_conid = null;
		}

		// Because of operator precedence this reads as (any symbols and impact mode) or exactly
		// one symbol. Otherwise m_symbol stays null and needsSymbolChoice can ask for one.
		if (m_params.getSymbols().size() > 0 && AllowedFeatures.isImpact() ||
			m_params.getSymbols().size() == 1) {

			m_symbol = (String) m_params.getSymbols().get(0);
		} else {
			m_symbol = null;
		}

		m_exchange = null;
		m_filterText = null;
		m_securityType = SecType.fromCode(m_params.getSymbol());
		m_requestType = m_params.getPrecision();
		m_searchText = m_params.getExpiry();
		m_lookup = SecurityType.fromCode(m_params.getLocalSymbol());

		// Must come after the assignments above, because needsSelection reads m_searchText,
		// m_securityType, m_conid, m_symbol and m_exchange.
		updateNeedsResolution();

		m_tradable = m_params.isActive();

		if (!needsResolution) {
			// Outside impact mode, the subclass is asked to collect the missing choices; in impact
			// mode the contract is only logged.
			if (m_needsResolution || needsOptionSelection()) {
				if (AllowedFeatures.isImpact()) {
					CommonUtils2.logErrorMessage("Not supported contract received for impact search: " + m_params);
				} else {
					onSelectionRequired(quickAddType);
				}
			} else if (m_securityType.equals(SecType.EVENT_CONTRACTS)) {
				// Event contracts skip the server lookup: an empty ContractDetails tagged with the
				// type code becomes the pending result.
				m_pendingResult = new ContractDetails();
				m_pendingResult.setIndustryName(SecType.EVENT_CONTRACTS.getCode());
				onPendingResultSet();
			} else {
				addToWatchlist(quickAddType);
			}
		}
	}

	public String getExchange() {
		return m_exchange;
	}

	public void setExchange(String exchange) {
		m_exchange = exchange;
	}

	public void updateNeedsResolution() {
		m_needsResolution = needsSelection();
	}

	/**
	 * Clears only the choices; params, search context, selected option and search text stay as
	 * they are.
	 */
	public void reset() {
		m_symbol = null;
		m_conid = null;
		m_exchange = null;
		m_securityType = null;
	}

	public void copyTo(ContractSelector cs) {
		cs.m_params = m_params;
		cs.m_searchContext = m_searchContext;
		cs.m_conid = m_conid;
		cs.m_symbol = m_symbol;
		cs.m_selectedOption = m_selectedOption;
		cs.m_filterText = m_filterText;
		cs.m_exchange = m_exchange;
		cs.m_pendingResult = m_pendingResult;
		cs.m_needsResolution = m_needsResolution;
		cs.m_requestType = m_requestType;
		cs.m_securityType = m_securityType;
		cs.m_lookup = m_lookup;
		cs.m_searchText = m_searchText;
	}

	public SecurityType getLookup() {
		return m_lookup;
	}

	public String getSearchText() {
		return m_searchText;
	}

	public ContractDescription getSelectedOption() {
		return m_selectedOption;
	}

	public void setSelectedOption(ContractDescription cd) {
		m_selectedOption = cd;
	}

	public ContractDetails getPendingResult() {
		return m_pendingResult;
	}

	/**
	 * A null option only clears the choice; a non-null option triggers addToWatchlist(NONE).
	 */
	public void selectOption(ContractDescription cd) {
		m_selectedOption = cd;
		if (m_selectedOption != null) {
			addToWatchlist(QuickAddToWatchlist.NONE);
		}
	}

	public String getConid() {
		return m_conid;
	}

	public void setConid(String conid) {
		m_conid = conid;
	}

	/**
	 * The key falls back from m_conid to the selected option's listing exchange and then goes
	 * through buildLookupKey, unless m_searchText is non-empty, in which case the search text wins
	 * outright.
	 */
	public String getLookupKey() {
		String key = m_conid;
		if (isEmpty(key)) {
			ContractDescription cs = getSelectedOption();
			if (cs != null) {
				key = cs.getListingExchange();
			}
		}

		// The search text is returned when it is not empty, else the lookup key.
		return isNotEmpty(m_searchText) ? m_searchText : buildLookupKey(key);
	}

	/**
	 * Example: m_requestType 0, an option with conId 123 and extra info X, and name NYSE give
	 * 123:CF:X@NYSE; with m_requestType 7 the result is 7:CF:X@NYSE. With no option and a
	 * non-positive m_requestType, the round comes from m_searchContext, which must then be set.
	 * Pieces that fail their checks are left out, so all-empty input gives an empty string.
	 */
	public final String buildLookupKey(String name) {
		// The chosen number comes from m_requestType, the option's conId or the context's round,
		// depending on isNotPositive of m_requestType. The pieces that follow are joined in the
		// order number, ":CF:" with the extra info, then "@" with the name.
		int requestType = !isNotPositive(m_requestType)
				? m_requestType
				: m_selectedOption != null
						? m_selectedOption.getConId()
						: m_searchContext.getRound();

		String symbolId = m_selectedOption != null ? m_selectedOption.getExtraInfo() : null;

		StringBuilder sb = new StringBuilder();
		if (!isNotPositive(requestType)) {
			sb.append(requestType);
		}

		if (isNotEmpty(symbolId)) {
			sb.append(":CF:").append(symbolId);
		}

		if (isNotEmpty(name)) {
			sb.append('@').append(name);
		}

		return sb.toString();
	}

	public OptionChainMessage getSearchContext() {
		return m_searchContext;
	}

	public boolean isSpecialType() {
		return equalObjects(SecType.BOND, m_securityType);
	}

	/**
	 * Forex with no positive request type and no search text; needsOptionSelection then requires a
	 * selection.
	 */
	public final boolean isOptionChainAdd() {
		return SecType.FOREX.equals(m_securityType) && isNotPositive(m_requestType) && isEmpty(m_searchText);
	}

	/**
	 * CFD counterpart of isOptionChainAdd, used the same way by needsOptionSelection.
	 */
	public final boolean isOptionChainReplace() {
		return SecType.CFD.equals(m_securityType) && isNotPositive(m_requestType) && isEmpty(m_searchText);
	}

	public String getSymbol() {
		return m_symbol;
	}

	public static class SelectorParams {
		public final VectorList m_symbols;

		public final String m_local;

		public final int m_round;

		public final String m_symbol;

		public final TypeGroupSection.ValuesWithDefault<String> m_filter;

		public final String m_expiry;

		public boolean m_active;

		public final boolean isSupportFilter;

		public final String m_displayName;

		public boolean m_skipLimitsCheck;

		public final boolean m_allSymbols;

		public final boolean m_needsTradingPermission;

		/** No message carries it yet. */
		public String m_tradingPermissionExchange;

		public SelectorParams(ContractInfo ci) {
			m_filter = ci.getFilterValues();
			VectorList symbols = ci.getSymbols();

			// A missing list or a single "*" means all symbols. m_symbols is then empty, so
			// needsSymbolChoice never asks.
			m_allSymbols = isEmptyCollection(symbols) || (symbols.size() == 1 && equalObjects(symbols.get(0), "*"));
			m_symbols = m_allSymbols ? new VectorList() : symbols;

			m_symbol = ci.getSymbol();
			m_local = ci.getLocalSymbol();
			m_round = ci.getPrecision();
			m_expiry = ci.getExpiry();
			// m_active takes the custom-filter flag and m_skipLimitsCheck takes the disabled flag;
			// ContractSelector reads them through isActive and isSelected.
			m_active = ci.isCustomFilter();
			isSupportFilter = ci.isIncludeNonTradable();
			m_displayName = ci.getDisplayName();
			m_skipLimitsCheck = ci.isDisabled();
			m_needsTradingPermission = ci.needsTradingPermission();
		}

		public boolean needsTradingPermission() {
			return m_needsTradingPermission;
		}

		public String getTradingPermissionExchange() {
			return m_tradingPermissionExchange;
		}

		public TypeGroupSection.ValuesWithDefault<String> getFilterValues() {
			return m_filter;
		}

		public int getPrecision() {
			return m_round;
		}

		public String getExpiry() {
			return m_expiry;
		}

		public String getLocalSymbol() {
			return m_local;
		}

		public boolean isAllSymbols() {
			return m_allSymbols;
		}

		/** The options wizard's entry: the disabled copy of the options section (OptionChainMessage.applyWizardMode). */
		public boolean isSelected() {
			return m_skipLimitsCheck;
		}

		public VectorList getSymbols() {
			return m_symbols;
		}

		public boolean isSupportsFilters() {
			return isSupportFilter;
		}

		public String getSymbol() {
			return m_symbol;
		}

		public boolean isActive() {
			return m_active;
		}

		public String getDescription() {
			return m_displayName;
		}
	}

	/**
	 * NONE means a plain add that ends in onPendingResultSet; ADD and REMOVE route the details to
	 * onQuickAddResult instead.
	 */
	public enum QuickAddToWatchlist {
		ADD,
		REMOVE,
		NONE
	}
}
