/*
 * Holds the state of one contract selection draft and runs the lookups that fill it. A parameters
 * step (submitPreview, applyQuote) picks a strike from cached or newly received call and put
 * lists. A contracts step (sendContractsRequest, submitOrder, applyDetails, applyOptions) resolves
 * matching contracts grouped by listing exchange, and a separate bond filter request is made for
 * the selected issuer. Each step first looks in the QuoteValues cache through findValues; on a
 * miss it sets a pending flag, starts a timeout and hands the request to OrderBase, and the reply
 * callbacks cancel the timer, clear the flags and call controller.onReloadRequested. Several
 * accessors read fields with different names (getTradingClass reads exchange, getMultiplier reads
 * currency, getDvdProtect reads multiplier), and the cache keys depend on that mapping.
 */
package app.orders;

import app.contract3.ComboContract;
import app.contract3.ContractDescription;
import app.contract3.ContractDetails;
import app.contract3.ContractResultList;
import app.contract3.OptionChainMessage;
import app.contract3.OrderMessageBuilder;
import app.contract3.SecType;
import app.ids.StringIds;
import app.resources.AndroidResources;
import app.store.BaseItem;
import app.text.tags.FixTags;

import atws.shared.app.BaseTwsPlatform;

import contract.BondFilteringCommand;
import contract.ContractInfo;
import contract.ContractSelector;
import contract.TypeGroupSection;

import contract.item.QuotePersistentItem;

import control.Control;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import utils.CommonUtils2;
import utils.StringUtils;
import utils.TimerThread;
import utils.VectorList;

public class OrderDraft extends OrderBase {
    /**
     * Display choices for the option right. The "Call" key is the literal that applyQuote,
     * getStrikes and clearSelection compare against, and any other right value is treated as put.
     */
    public static final BaseItem[] RIGHT_OPTIONS = new BaseItem[] {
            new BaseItem("Call", AndroidResources.getString(StringIds.CALL)),
            new BaseItem("Put", AndroidResources.getString(StringIds.PUT))
    };
    /**
     * Fallback cache slot used when buildKey over the five selection slots gives empty text, so a
     * request with none of them set still stores and finds its contracts under one fixed key.
     */
    public static final String NO_FIELDS_KEY = buildKey("NO_RIGHT", "NO_STRIKE", "NO_DVD_PROTECT", "NO_CLASS", "NO_MULTIPLIER");
    /**
     * Receives every reload, error and selection notification, and copy passes it on, so copies
     * report to the same controller.
     */
    private final Controller controller;
    /**
     * Set while a strike list request from submitPreview is outstanding; while it is true,
     * getStrike returns null.
     */
    private boolean noExpiry;
    /**
     * Set while a contracts request from submitOrder is outstanding; getSelectedContract returns
     * null while it holds.
     */
    private boolean noSelection;
    /**
     * True only between sendBondFilterRequest starting a request and its reply, error or timeout;
     * it blocks repeat requests.
     */
    private boolean submitted;
    private boolean noStrike;
    private boolean noData;

    private String errorMessage;
    private String symbol;
    private String expiry;
    private String right;
    private String strike;
    private String tradingClass;
    private String multiplier;
    private String exchange;
    private String currency;
    /**
     * Exposed by getDvdProtectOptions and filled from rows.getValues in applyDetails, only when
     * that list is non-empty.
     */
    private TypeGroupSection.ValuesWithDefault<String> expiryOptions;
    /**
     * Exposed by getTradingClassOptions and filled from the secondary values in applyDetails.
     */
    private TypeGroupSection.ValuesWithDefault<String> strikeOptions;
    private TypeGroupSection.ValuesWithDefault<String> multiplierOptions;
    private String note;
    /**
     * Issuer chosen for the bond filter; its value is sent as the local symbol of contract
     * requests.
     */
    private BondFilteringCommand.FilterValue<String> selectedContract;
    private TypeGroupSection.ValuesWithDefault<BondFilteringCommand.FilterValue<String>> contractOptions;
    /**
     * Filter JSON from the last bond filter reply, attached as the builder extra when
     * quantityLocked or forceRequest is set.
     */
    private JSONObject requestJson;
    private boolean confirmed;
    /**
     * The sentOrder flag from the last bond filter reply; supportsNonTradable returns it.
     */
    private boolean quantityLocked;
    private ContractEntry selectedQuote;
    private boolean useLastPrice;
    /**
     * Guarded by lock, because the timer thread and the callers both read and replace it.
     */
    private TimerThread timeoutTimer;
    private final Object lock = new Object();
    /**
     * Set through setApplyFilters. When true, requestJson is attached to requests and the USD
     * filter options go into the filter JSON.
     */
    private boolean forceRequest = false;

    private final List<BondFilteringCommand.FilterGroup> contractList = new ArrayList<>();
    /**
     * Becomes true once a bond filter reply or error has been applied, and false when a new
     * request starts or the selection is cleared; hasBondFilters returns it.
     */
    private final AtomicBoolean loading = new AtomicBoolean(false);

    public OrderDraft(Controller controller) {
        this.controller = controller;
    }

    public String getTradingClass() {
        return exchange;
    }

    public void setApplyFilters(boolean forceRequest) {
        this.forceRequest = forceRequest;
    }

    public void setTradingClass(String exchange) {
        this.exchange = exchange;
    }

    public boolean applyFilters() {
        return forceRequest;
    }

    /**
     * Any running timer is cancelled first, so only one timeout is pending at a time. The runnable
     * checks timeoutTimer under lock, so a timer already cancelled by a reply changes no state but
     * still triggers a reload.
     */
    public final void startTimeout() {
        cancelTimer();
        timeoutTimer = new TimerThread("TIMEOUT", 10000L, 0L, new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (timeoutTimer != null) {
                        errorMessage = AndroidResources.getString(StringIds.TIMEOUT_ERROR);
                        // Each pending flag maps to its failure flag: a pending contracts request
                        // becomes noData and a pending strike request becomes noStrike.
                        // noSelection and noExpiry themselves stay set.
                        if (noSelection) {
                            noData = true;
                        }
                        if (noExpiry) {
                            noStrike = true;
                        }
                        submitted = false;
                    }
                    controller.onReloadRequested();
                }
            }
        });
        timeoutTimer.start();
    }

    /**
     * Clears the class choices and the value that getTradingClass reads, which is stored in the
     * exchange field.
     */
    public void resetTradingClass() {
        strikeOptions = null;
        exchange = null;
    }

    public boolean skipStrikes() {
        return noStrike;
    }

    @Override
    public boolean hasAnyOptions() {
        // Because && binds tighter than ||, each of the three lists counts only when it is
        // non-null and non-empty.
        boolean hasBasic = super.hasAnyOptions();
        if (hasBasic) {
            return true;
        }

        return multiplierOptions != null
                && !CommonUtils2.isEmptyCollection(multiplierOptions.getValues()) ||
                expiryOptions != null && !CommonUtils2.isEmptyCollection(expiryOptions.getValues()) ||
                strikeOptions != null && !CommonUtils2.isEmptyCollection(strikeOptions.getValues())
                ;

    }

    public JSONObject getBondFilter() {
        return requestJson;
    }

    public void setUseLastPrice(boolean useLastPrice) {
        this.useLastPrice = useLastPrice;
    }

    public void setBondFilter(JSONObject requestJson) {
        this.requestJson = requestJson;
    }

    public boolean isUseLastPrice() {
        return useLastPrice;
    }

    /**
     * Quick add is offered only while last-price mode is off.
     */
    public boolean supportsQuickAdd() {
        return !useLastPrice;
    }

    @Override
    public void clear2() {
        super.clear2();
        multiplierOptions = null;
        expiryOptions = null;
        strikeOptions = null;
        expiry = null;
        right = null;
        symbol = null;
        selectedContract = null;
        requestJson = null;
        confirmed = false;
        contractList.clear();
    }

    @Override
    public void addWithWatchlist(ContractDetails row, ContractSelector.QuickAddToWatchlist watchlist) {
        // The entry gets no tag, goes to the controller as a one-item list, and the pending fields
        // are then cleared so a later selection does not reuse them.
        Contract entry = createEntry(getContractDescription(), row, null);
        List<QuotePersistentItem> list = new ArrayList<>();
        list.add(entry.getQuoteItem());
        controller.onQuickAddItems(list, watchlist);
        setPendingTitle(null);
        setPendingKey(null);
        setPendingSecondary(null);
        setPendingTag(null);
        setPendingId(null);
    }

    public boolean isFilterRequestPending() {
        return submitted;
    }

    public TypeGroupSection.ValuesWithDefault<String> getTradingClassOptions() {
        return strikeOptions;
    }

    @Override
    public void onQuoteUpdate(String symbol, String expiry, VectorList calls, VectorList puts) {
        // The calls are passed to QuoteValues first and the puts second. getFirstList is read as
        // calls elsewhere, so the order of these arguments matters.
        clearValues();
        storeValues(new OrderMessageBuilder().withSymbol(symbol).withCurrency(expiry), new QuoteValues(calls, puts));
        applyQuote(symbol, expiry, calls, puts);
    }

    @Override
    public void onAddToWatchlist(ContractSelector.QuickAddToWatchlist watchlist) {
        // Choosing NONE also clears the controller state before the base class handles the choice.
        boolean emptyList = watchlist == ContractSelector.QuickAddToWatchlist.NONE;
        if (emptyList) {
            controller.clearState();
        }
        super.onAddToWatchlist(watchlist);
    }

    public List<BondFilteringCommand.FilterGroup> getBondFilterGroups() {
        return contractList;
    }

    public boolean hasBondFilters() {
        return loading.get();
    }

    @Override
    public void submitOrder(OrderMessageBuilder builder) {
        // A cache hit applies the stored contracts and their note at once, with no request sent. A
        // miss happens when no QuoteValues exist for the builder or the key has no slot, and it
        // leaves options null.
        noData = false;
        final QuoteValues quoteValues = findValues(builder);
        String key = null;
        Hashtable<String, VectorList> options = null;
        if (quoteValues != null) {
            key = buildKey(builder.getExpiry(), builder.getStrike(), builder.getRight(),builder.getMultiplier(), builder.getTradingClass());
            if (app.text.CommonUtils2.isEmptyText(key)) {
                key = NO_FIELDS_KEY;
            }
            options = quoteValues.getValuesFor(key);
        }

        // On a miss the draft shows the loading text and then lets the base class send the
        // request; its reply arrives in applyDetails or onNoContracts, or the timeout fires.
        if (options == null) {
            startTimeout();
            noSelection = true;
            errorMessage = AndroidResources.getString(StringIds.LOADING);
            controller.onReloadRequested();
            super.submitOrder(builder);
        } else {
            this.note = quoteValues.getNoteFor(key);
            applyOptions(builder, options);
        }
    }

    /**
     * Acts only when some option list is present. It drops the cached values for the current
     * exchange and expiry, so the next request is sent again instead of being served from cache.
     */
    public void resetFuturesParams() {
        if (expiryOptions != null || strikeOptions != null || multiplierOptions != null) {
            removeQuoteValues(getExchange(), getExpiry());
            this.expiryOptions = null;
            this.strikeOptions = null;
            this.multiplierOptions = null;
            multiplier = null;
            currency = null;
            exchange = null;
        }
    }

    @Override
    public void submitPreview(String symbol, String expiry) {
        // The cache lookup here uses only exchange, expiry and sec type. A hit passes the stored
        // first list (calls) and second list (puts) to applyQuote. A miss sets noExpiry, which
        // hides the strike until applyQuote or onSelectionError clears it.
        noStrike = false;
        noData = false;
        final QuoteValues optionValues = findValues(new OrderMessageBuilder().withSymbol(symbol).withCurrency(expiry).withSecType(getSecTypeValue()));
        if (optionValues != null) {
            applyQuote(symbol, expiry, optionValues.getFirstList(), optionValues.getSecondList());
        } else {
            startTimeout();
            noExpiry = true;
            errorMessage = AndroidResources.getString(StringIds.LOADING);
            controller.onReloadRequested();
            super.submitPreview(symbol, expiry);
        }
    }

    @Override
    public void publishRow() {
        // The context label becomes the tag of the published entry.
        ContractDescription description = getContractDescription();
        ContractDetails row = getContractDetails();
        controller.finalContractSelected(createEntry(description, row, getContext().getLabel()));
    }

    /**
     * A raw value from the base class takes priority over the one set locally; getExchange,
     * getRight and getStrike follow the same rule.
     */
    public String getExpiry() {
        return getRawExpiry() != null ? getRawExpiry() : expiry;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public String getExchange() {
        return getRawSymbol() != null ? getRawSymbol() : symbol;
    }

    public void setExchange(String symbol) {
        this.symbol = symbol;
    }

    public String getListingExchange() {
        return tradingClass;
    }

    public void setListingExchange(String cls) {
        this.tradingClass = cls;
    }

    public String getRight() {
        return getRawRight() != null ? getRawRight() : right;
    }

    public String getMultiplier() {
        return currency;
    }

    public void setMultiplier(String currency) {
        this.currency = currency;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public String getStrike() {
        // Returning null while the strike list is loading keeps a stale strike out of the keys and
        // the builder.
        if (noExpiry) {
            return null;
        }
        return getRawStrike() != null ? getRawStrike() : strike;
    }

    public void setStrike(String strike) {
        this.strike = strike;
    }

    /**
     * These forward to selector setters whose names differ from the argument: exchange goes to
     * setConid, expiry to setSymbol, right to setExchange and strike to setFilterText.
     */
    public void commitExchange(String exchange) {
        getSelector().setConid(exchange);
    }

    public void commitExpiry(String expiry) {
        getSelector().setSymbol(expiry);
    }

    public void commitRight(String right) {
        getSelector().setExchange(right);
    }

    public void commitStrike(String strike) {
        getSelector().setFilterText(strike);
    }

    public void commitContract(ContractDescription contract) {
        getSelector().setSelectedOption(contract);
    }

    public void resetDvdProtect() {
        // For futures only, the cached slot keyed by the current dividend protection alone in the
        // third position is dropped. That position matches the third slot of the key in
        // getContractsByListingExchange.
        if (CommonUtils2.equalsIgnoreCaseNullable(getSelector().getSecTypeText(), SecType.FUTURES.getCode())) {
            QuoteValues optionValues = findValues(new OrderMessageBuilder().withSymbol(getExchange())
                    .withCurrency(getExpiry()).withSecType(getSecTypeValue()));
            if (optionValues != null) {
                optionValues.clearValue(buildKey(null, null, getDvdProtect(), null, null));
            }
        }
        strikeOptions = null;
        exchange = null;
        multiplierOptions = null;
        currency = null;
    }

    /**
     * Clears the choices and the value that getMultiplier reads, which is stored in the currency
     * field.
     */
    public void resetMultiplier() {
        multiplierOptions = null;
        currency = null;
    }

    public boolean isNoExpiry() {
        return noExpiry;
    }

    @Override
    public void onContractLoaded(OptionChainMessage row, ContractInfo info, boolean selectSymbol, ContractSelector.QuickAddToWatchlist watchlist) {
        // The first issuer in the list becomes both the default and the selection; a null or empty
        // list keeps the earlier issuer.
        super.onContractLoaded(row, info, selectSymbol, watchlist);
        List<BondFilteringCommand.FilterValue<String>> issuerList = info.getIssuerList();
        if (!CommonUtils2.isEmptyCollection(issuerList)) {
            selectedContract = issuerList.get(0);
            contractOptions = new TypeGroupSection.ValuesWithDefault<>(issuerList, selectedContract);
        }
    }

    /**
     * Description fields take priority over row fields whenever a description is given. The row is
     * read on every call, so it must not be null. The conid argument becomes the item tag:
     * addWithWatchlist passes null and publishRow passes the context label.
     */
    public final Contract createEntry(ContractDescription description, ContractDetails row, String conid) {
        String exchange = description == null ? row.getListingExchange() : description.getListingExchange();
        String rawTitle = row.getUnderlying2();
        String title = row.getUnderlying();
        String security = getSelector().getSecTypeText();
        String subtitle = description == null ? row.getDescription() : description.getDescription();
        String legend = description == null ? null : description.getLongDescription();
        String display = row.getAvailableChartPeriods();
        String entry = description == null ? rawTitle: description.getSymbol();
        ComboContract contract = new ComboContract(getComboSource());
        QuotePersistentItem.Builder item = new QuotePersistentItem.Builder(contract)
                .setUnderlying(rawTitle)
                .setCompanyName(title)
                .setSecType(security)
                .setCurrency(display)
                .setTradingClass(entry)
                .setDescriptions(subtitle, legend, null, null)
                .setExpiryText(exchange)
                .setTag(conid);
        return new Contract(item.build());
    }

    @Override
    public void onWatchlistSelect(ContractSelector.QuickAddToWatchlist watchlist) {
        controller.onWatchlistSelected(watchlist);
    }

    @Override
    public void onStatusMessage(String key, String value) {
        controller.onSearchFailed(key, parseValue(value));
    }

    public Hashtable<String, VectorList> getContractsByListingExchange() {
        // Returns an empty table when nothing is cached for the current exchange and expiry;
        // otherwise it returns whatever getValuesFor gives for the key, which may be null.
        Hashtable<String, VectorList> options = new Hashtable<>();

        OrderMessageBuilder builder = new OrderMessageBuilder().withSymbol(getExchange())
                .withCurrency(getExpiry())
                .withSecType(getSecTypeValue());
        // supportsNonTradable reads quantityLocked, so this gate is the same one
        // sendContractsRequest uses.
        if (supportsNonTradable() || applyFilters()) {
            builder.withExtra(requestJson);
        }
        BondFilteringCommand.FilterValue<String> selectedContract = getIssuer();
        if (selectedContract != null) {
            builder.withLocalSymbol(selectedContract.getValue());
        }
        final QuoteValues optionValues = findValues(builder);
        if (optionValues != null) {
            // This key order (right, strike, dividend protection, trading class, multiplier) is the slot
            // order used in submitOrder and applyDetails, so entries stored there are found.
            String key = buildKey(getRight(), getStrike(), getDvdProtect(), getTradingClass(), getMultiplier());
            if (app.text.CommonUtils2.isEmptyText(key)) {
                key = NO_FIELDS_KEY;
            }
            options = optionValues.getValuesFor(key);
        }
        return options;
    }

    /**
     * Returns an empty list on a cache miss. For a "Call" right it returns the first list, and for
     * any other right the second.
     */
    public VectorList getStrikes() {
        QuoteValues optionValues = findValues(new OrderMessageBuilder().withSymbol(getExchange()).withCurrency(getExpiry()).withSecType(getSecTypeValue()));
        VectorList rows = new VectorList();
        if (optionValues != null) {
            rows = app.text.CommonUtils2.equalStrings(getRight(), "Call") ? optionValues.getFirstList() : optionValues.getSecondList();
        }
        return rows;
    }

    /**
     * Resets the base selection and picks defaults. The symbol is the filter default, or the first
     * filter value when the default is empty; for example, a default of "" with values A and B
     * gives A. The expiry is the first listed symbol, and the right is "Call" when rights can be
     * chosen.
     */
    public void clearSelection() {
        resetBase();

        if (hasSymbolChoices()) {
            TypeGroupSection.ValuesWithDefault<String> values = getSelector().getParams().getFilterValues();
            String value = values.getDefaultValue();
            symbol = !utils.CommonUtils2.isNotEmpty(value) ? values.getValues().get(0) : value;
        }
        expiry = null;
        if (hasExpiryChoices()) {
            expiry = (String) getSelector().getParams().getSymbols().get(0);
        }
        noData = false;
        noSelection = false;
        submitted = false;
        noExpiry = false;
        noStrike = false;

        errorMessage = null;
        strike = null;
        tradingClass = null;
        selectedQuote = null;
        right = hasRightChoices() ? "Call" : null;
        multiplier = null;
        exchange = null;
        currency = null;

        expiryOptions = null;
        strikeOptions = null;
        multiplierOptions = null;
        note = null;
        contractList.clear();
        quantityLocked = false;
        confirmed = false;
        requestJson = null;
        loading.set(false);
    }

    public void setIncludeNonTradable(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public boolean includeNonTradable() {
        return confirmed;
    }

    @Override
    public boolean isBlocked() {
        if (!isDirty()) {
            return false;
        }

        boolean hasOriginal = !app.text.CommonUtils2.isEmptyText(getPendingValue());
        boolean hidden = !app.text.CommonUtils2.isEmptyObject(selectedContract);
        return !hasOriginal  || hidden;
    }

    @Override
    public void onSelectionError(String text) {
        cancelTimer();
        noStrike = true;
        strike = null;
        noExpiry = false;
        errorMessage = text;
        setControllerMessage(text);
        controller.onReloadRequested();
    }
    public TypeGroupSection.ValuesWithDefault<BondFilteringCommand.FilterValue<String>> getIssuers() {
        return contractOptions;
    }

    public OrderDraft copy() {
        // The new draft shares the controller and then takes this draft's state through copyInto.
        final OrderDraft item = new OrderDraft(controller);
        copyInto(item);
        return item;
    }

    /**
     * Option lists, selectedQuote and selectedContract are shared by reference, while contractList
     * is copied into the target's own list, so clearing one does not empty the other. The timer is
     * not copied, so the copy has no pending timeout.
     */
    public void copyInto(OrderDraft item) {
        copyBaseInto(item);
        item.noExpiry = noExpiry;
        item.noSelection = noSelection;
        item.submitted = submitted;
        item.noStrike = noStrike;
        item.noData = noData;
        item.errorMessage = errorMessage;
        item.symbol = symbol;
        item.expiry = expiry;
        item.right = right;
        item.strike = strike;
        item.tradingClass = tradingClass;
        item.multiplier = multiplier;
        item.exchange = exchange;
        item.currency = currency;
        item.expiryOptions = expiryOptions;
        item.strikeOptions = strikeOptions;
        item.multiplierOptions = multiplierOptions;
        item.note = note;
        item.selectedQuote = selectedQuote;
        item.useLastPrice = useLastPrice;
        item.confirmed = confirmed;
        item.quantityLocked = quantityLocked;
        item.selectedContract = selectedContract;
        item.contractList.clear();
        item.contractList.addAll(contractList);
    }

    public void sendContractsRequest() {
        // The previous quote and pending id are cleared before checking canSubmit, so they are
        // cleared even when no request is sent.
        selectedQuote = null;
        setPendingId(null);

        if (canSubmit()) {
            OrderMessageBuilder builder = new OrderMessageBuilder()
                    .withSecType(getSecTypeValue());
            // The setter names do not match the values: withSymbol takes the exchange, withCurrency
            // the expiry, withExpiry the right, withRight the dividend protection, withMultiplier
            // the trading class and withTradingClass the multiplier. ContractSelector's lookup key,
            // findValues, applyOptions and the key built in
            // submitOrder all read these same slots, so they must be changed together.
            builder
                    .withSymbol(getExchange())
                    .withCurrency(getExpiry())
                    .withExpiry(getRight())
                    .withStrike(getStrike())
                    .withRight(multiplier)
                    .withMultiplier(exchange)
                    .withTradingClass(currency)
                    .withLocalSymbol(selectedContract != null ? selectedContract.getValue() : null)
            ;
            // quantityLocked comes from the last bond filter reply and forceRequest from
            // setApplyFilters; either one makes the request carry the filter JSON.
            if (quantityLocked || forceRequest) {
                builder.withExtra(requestJson);
            }
            submitOrder(builder);
        }
    }

    public void applyOptions(OrderMessageBuilder builder, Hashtable<String, VectorList> optionValues) {
        // A reply is dropped unless its builder still matches the current exchange, expiry, right
        // and strike, read from the builder's shifted slots. A stale reply therefore neither
        // overwrites the selection nor cancels the timer of a newer request. For example, a reply
        // for strike 100 that arrives after the user picked 105 is ignored.
        if (!app.text.CommonUtils2.equalStrings(getExchange(), builder.getSymbol()) ||
                !app.text.CommonUtils2.equalStrings(getExpiry(), builder.getCurrency()) ||
                !app.text.CommonUtils2.equalStrings(getRight(), builder.getExpiry())  ||
                !app.text.CommonUtils2.equalStrings(builder.getStrike(), getStrike())) {
            return;
        }
        cancelTimer();
        noSelection = false;
        noData = false;
        errorMessage = null;
        if (optionValues == null || optionValues.isEmpty()) {
            noData = true;
            tradingClass = null;
            selectedQuote = null;
        } else {
            // A class chosen earlier is kept; otherwise the first key the Hashtable enumeration
            // yields is used, and Hashtable enumeration order is unspecified. If the kept class is
            // not a key, rows is null and selectedQuote stays null.
            if (tradingClass == null) {
                Enumeration<String> keys = optionValues.keys();
                tradingClass = keys.nextElement();
            }
            VectorList rows = optionValues.get(tradingClass);
            if (selectedQuote == null && rows != null) {
                selectedQuote = (ContractEntry) rows.get(0);
            }
        }
        controller.onReloadRequested();
    }

    public final void applyQuote(String symbol, String expiry, VectorList calls, VectorList puts) {
        // Replies for another exchange or expiry are ignored and leave the timer running.
        if (app.text.CommonUtils2.equalStrings(symbol, getExchange()) && app.text.CommonUtils2.equalStrings(expiry, getExpiry())) {
            cancelTimer();
            noExpiry = false;
            noStrike = false;
            VectorList strikes = app.text.CommonUtils2.equalStrings(getRight(), "Call") ? calls : puts;
            // keep the current strike if listed, otherwise pick the middle one
            if (strikes == null || !strikes.contains(strike)) {
                int index;
                if (strikes != null && !strikes.isEmpty()) {
                    // The lower middle is taken: 5 strikes give index 2, and 4 strikes give index
                    // 1.
                    index = (strikes.size() - 1) / 2;
                } else {
                    index = -1;
                }
                if (index >= 0) {
                    strike = (String) strikes.get(index);
                    errorMessage = null;
                } else {
                    noStrike = true;
                    strike = null;
                    errorMessage = AndroidResources.getString(StringIds.NO_STRIKES);
                }
            }
            controller.onReloadRequested();
        }
    }

    /**
     * Nulling the field under lock is what makes a timer that fires later skip its error handling.
     */
    public final void cancelTimer() {
        synchronized (lock) {
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer = null;
            }

        }
    }

    /**
     * expiryOptions, filled from rows.getValues in applyDetails.
     */
    public TypeGroupSection.ValuesWithDefault<String> getDvdProtectOptions() {
        return expiryOptions;
    }

    public TypeGroupSection.ValuesWithDefault<String> getMultiplierOptions() {
        return multiplierOptions;
    }

    /**
     * Returns the note stored with the last applied contracts slot.
     */
    public String getFormattedMultiplier() {
        return note;
    }

    public void sendBondFilterRequest() {
        // A request already in flight blocks new ones until a reply or timeout clears submitted.
        if (submitted) {
            return;
        }
        // A request needs a selected issuer; without one, only an error is shown.
        if (selectedContract != null) {
            noData = false;
            requestJson = null;
            selectedQuote = null;
            loading.set(false);
            startTimeout();
            submitted = true;
            errorMessage = AndroidResources.getString(StringIds.LOADING);
            controller.onReloadRequested();
            // The callbacks cancel the timer on the calling thread and then post the state changes
            // to the platform thread. submitted is reset there or by the timeout, so repeated calls are ignored
            // until a reply or timeout arrives.
            Control.getInstance().requestBondFilter(selectedContract.getValue(), new BondFilteringCommand.BondFilterCallback() {
                @Override
                public void onError(final String error) {
                    cancelTimer();
                    BaseTwsPlatform.post(new Runnable() {
                        @Override
                        public void run() {
                            loading.set(true);
                            submitted = false;
                            showError(error);
                        }
                    });
                }

                @Override
                public void onFilters(final List<BondFilteringCommand.FilterGroup> filters, final boolean sentOrder) {
                    cancelTimer();
                    BaseTwsPlatform.post(new Runnable() {
                        @Override
                        public void run() {
                            loading.set(true);
                            submitted = false;
                            quantityLocked = sentOrder;
                            confirmed = false;
                            requestJson = null;
                            // confirmed was just set to false, so when quantityLocked is true the
                            // first argument is FALSE. The USD options are passed only while
                            // forceRequest is set. For example, sentOrder false with no USD
                            // options leaves requestJson null.
                            List<BondFilteringCommand.FilterValue<String>> options = BondFilteringCommand.findUsdFilter(filters);
                            if (quantityLocked || !CommonUtils2.isEmptyCollection(options)) {
                                requestJson = BondFilteringCommand.createFilterJson(quantityLocked ? Boolean.valueOf(confirmed) : null,
                                        forceRequest ? options : null);
                            }

                            // The filter groups are replaced as a whole, not merged with the
                            // previous reply.
                            contractList.clear();
                            contractList.addAll(filters);
                            controller.onReloadRequested();
                        }
                    });
                }
            });
        } else {
            showError(AndroidResources.getString(StringIds.NO_CONTRACT_SELECTED));
        }
    }

    @Override
    public void showError(String text) {
        // The error text is shown with the error prefix and then the view reloads.
        setControllerMessage(StringUtils.concat2(AndroidResources.getString(StringIds.ERROR_PREFIX),text));
        controller.onReloadRequested();
    }

    public void sendParamsRequest() {
        // Clearing the class and the quote lets applyOptions choose fresh defaults. With right
        // choices the strike step runs first; otherwise the contracts request goes out directly.
        selectedQuote = null;
        tradingClass = null;
        setPendingId(null);
        if (hasRightChoices()) {
            submitPreview(getExchange(), getExpiry());
        } else {
            sendContractsRequest();
        }
    }

    public ContractEntry getSelectedContract() {
        // Returns null while a contracts request is pending, even if a quote from an earlier reply
        // is still held.
        return noSelection ? null : selectedQuote;
    }

    @Override
    public void onNoContracts(String message) {
        // An empty message falls back to the default error text, which is also passed to the
        // controller.
        cancelTimer();
        noData = true;
        tradingClass = null;
        selectedQuote = null;
        noSelection = false;
        errorMessage = app.text.CommonUtils2.isEmptyText(message) ? AndroidResources.getString(StringIds.DEFAULT_ERROR) : message;
        setControllerMessage(errorMessage);
        controller.onReloadRequested();
    }

    public void setSelectedContract(ContractEntry selectedQuote) {
        this.selectedQuote = selectedQuote;
    }

    public String getDvdProtect() {
        return multiplier;
    }

    public void setDvdProtect(String multiplier) {
        this.multiplier = multiplier;
    }

    public boolean isNoData() {
        return noData;
    }

    @Override
    public void onData(String orderId, ContractResultList contractResultList) {
        // The value under the entry key tag is passed to the controller with the result lists.
        controller.onContractsFound(orderId, contractResultList.getLists(), contractResultList.getFieldValue(FixTags.ENTRY_KEY.getId()));
    }

    public boolean isContractRequestPending() {
        return noSelection;
    }

    public void setControllerMessage(String value) {
        controller.showError(value);
    }

    @Override
    public void applyDetails(OrderMessageBuilder builder, TypeGroupSection rows) {
        if (rows != null) {
            TypeGroupSection.ValuesWithDefault<String> items1 = rows.getValues();
            if (items1 != null && !CommonUtils2.isEmptyCollection(items1.getValues())) {
                this.expiryOptions = rows.getValues();
            }
            TypeGroupSection.ValuesWithDefault<String> items2 = rows.getSecondaryValues();
            if (items2 != null && !CommonUtils2.isEmptyCollection(items2.getValues())) {
                this.strikeOptions = items2;
            }

            TypeGroupSection.ValuesWithDefault<String> items3 = rows.getTertiaryValues();
            if (items3 != null && !CommonUtils2.isEmptyCollection(items3.getValues())) {
                this.multiplierOptions = items3;
            }
            clearFlags();
        }
        this.note = rows != null ? rows.getDescription() : null;
        clearValues();
        QuoteValues existing = findValues(builder);
        String key = buildKey(builder.getExpiry(), builder.getStrike(), builder.getRight(), builder.getMultiplier(), builder.getTradingClass());
        if (app.text.CommonUtils2.isEmptyText(key)) {
            key = NO_FIELDS_KEY;
        }
        // When rows is null, an empty table is used, so the reply still ends the loading state.
        Hashtable<String, VectorList> options = rows != null ? convertValues(rows.getItems()) : new Hashtable<String, VectorList>();
        // When no QuoteValues exist yet, a new entry is created with no call or put lists and
        // stored under this builder.
        if (existing != null) {
            existing.putValues(key, options);
        } else {
            existing = new QuoteValues(null, null);
            existing.putValues(key, options);
            storeValues(builder, existing);
        }
        // The note is stored with the slot so a later cache hit in submitOrder can restore it.
        existing.setNoteFor(key, note);
        applyOptions(builder, options);
    }

    public BondFilteringCommand.FilterValue<String> getIssuer() {
        return selectedContract;
    }

    public void setIssuer(BondFilteringCommand.FilterValue<String> selectedContract) {
        this.selectedContract = selectedContract;
    }

    /**
     * Reflects quantityLocked, that is, the sentOrder flag from the last bond filter reply.
     */
    public boolean supportsNonTradable() {
        return quantityLocked;
    }
}
