package atws.shared.activity.combo;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import app.columnids.FlagSet;
import app.columnids.MarketField;
import app.contract3.ComboContract;
import app.contract3.OptionRight;
import app.contract3.SecType;
import app.events.OptionChainHost;
import app.events.OptionChainPage;
import app.events.OptionChainPageTracker;
import app.message.FixMessage;
import app.navigation.AppPlatformHolder;
import app.options.ChainCallback;
import app.options.ExpirationData;
import app.options.ExpirationStrikes;
import app.options.OptionChain;
import app.options.StrikeContracts;
import app.orders.Contract;
import app.records.RecordRouter;
import app.records.RecordUpdater;

import chaindata.ChainPageModel;
import chaindata.OptionContract;
import chaindata.StrikeData;

import contract.item.QuotePersistentItem;

import control.Control;
import control.OrderSide;
import control.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import utils.CommonUtils2;
import utils.NumberUtils;
import utils.StringList;
import utils.VectorList;

/**
 * The option chain of one underlying: loads its exchanges and expiries, the strikes of each
 * expiry page, keeps the market data of the requested strike rows and the legs of the combo built
 * on the chain. The screen reaches it through its OptionChainView (the owner) and is called back
 * through the OptionChainHost of the activity bound last.
 */
public class OptionChainSubscriptionLogic {

    /**
     * What the fail dialog offers once the chain could not be loaded.
     */
    public enum OnFailAction {
        OPEN_SETTINGS,
        CLOSE_SCREEN
    }

    /** Market fields each strike side is subscribed with. */
    private static final FlagSet LEG_FIELDS = new FlagSet(MarketField.BID, MarketField.ASK, MarketField.LAST_PRICE, MarketField.VOLUME,
            MarketField.OPEN_INTEREST, MarketField.IMPLIED_VOLATILITY, MarketField.DELTA, MarketField.VEGA, MarketField.THETA, MarketField.CHANGE);

    public final OptionChainView owner;
    public OptionChainHost host;
    /** Contract keys of the options last handed back by onContractsLoaded. */
    public final List<String> selectedKeys = new ArrayList<String>();

    private final String m_conidEx;
    private final String m_symbol;
    private final String m_secType;
    private final Record m_record;
    private final ChainPageModel m_model = new ChainPageModel();
    private final OptionChainPageTracker m_pageTracker = new OptionChainPageTracker();
    private final List<RecordRouter> m_listeners = new ArrayList<RecordRouter>();
    private final Map<String, ExpirationData> m_expirations = new HashMap<String, ExpirationData>();
    private final Map<String, ExpirationStrikes> m_strikes = new HashMap<String, ExpirationStrikes>();
    private final Map<String, SideQuote> m_quotes = new HashMap<String, SideQuote>();
    /** Expiries whose page is selected once the strikes already being loaded arrive. */
    private final Set<String> m_selectOnLoad = new HashSet<String>();
    private OptionChain m_chain;
    /** The exchange the chain is requested for. */
    private String m_exchange;
    /** The exchange the user chose, or null while the chain is the one the screen was opened with. */
    private String m_appliedExchange;
    private boolean m_comboMode;
    private boolean m_loading;
    private boolean m_updating = true;
    private boolean m_subscribed;
    private boolean m_failed;
    private OnFailAction m_failAction = OnFailAction.CLOSE_SCREEN;
    private OptionChainRow m_selectedRow;

    public OptionChainSubscriptionLogic(OptionChainView owner, OptionChainHost host, String conidEx, String symbol, String secType, Record record) {
        this.owner = owner;
        this.host = host;
        m_conidEx = conidEx;
        m_symbol = symbol;
        m_secType = secType;
        m_record = record;
        m_exchange = record != null ? record.getExchange() : null;
    }

    /** Timing points of the chain load; the screen may log them. */
    public void onTimingLog(String msg) {
        CommonUtils2.logDebug(msg);
    }

    /**
     * The contracts of the selected options were built: they become the selection.
     */
    public void onContractsLoaded(Contract[] result) {
        selectedKeys.clear();
        for (Contract contract : result) {
            selectedKeys.add(contract.getContractKey());
        }
    }

    public void setHost(OptionChainHost host) {
        this.host = host;
    }

    /**
     * A newly bound activity gets the chain already loaded. It is posted, so that it runs once the
     * activity has resumed and made its page flipper.
     */
    public void bindActivity(Activity activity) {
        if (m_pageTracker.isLoaded() && !m_failed) {
            activity.getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    if (host.swiper() != null) {
                        deliverChain();
                    }
                }
            });
        }
    }

    /**
     * The pages keep their data but drop the views of the unbound activity; the routers of its
     * header and price panel go with it.
     */
    public void unbindActivity(Activity activity) {
        m_pageTracker.releasePages();
        for (RecordRouter router : new ArrayList<RecordRouter>(m_listeners)) {
            removeListener(router);
        }
    }

    public void startSubscription() {
        m_subscribed = true;
        if (m_record != null) {
            for (RecordRouter router : m_listeners) {
                m_record.subscribeRecordListener(router);
            }
        }
        if (m_chain == null) {
            loadChain();
        } else {
            subscribeQuotes();
        }
    }

    public void stopSubscription() {
        m_subscribed = false;
        if (m_record != null) {
            for (RecordRouter router : m_listeners) {
                m_record.unsubscribeListener(router);
            }
        }
        unsubscribeQuotes();
    }

    /**
     * Drops every page, quote and leg and loads the chain again for the current exchange.
     */
    public void reload() {
        unsubscribeQuotes();
        m_quotes.clear();
        m_strikes.clear();
        m_selectOnLoad.clear();
        m_expirations.clear();
        dropLegs();
        m_pageTracker.reset();
        m_selectedRow = null;
        m_failed = false;
        m_chain = null;
        if (m_subscribed) {
            loadChain();
        }
    }

    /**
     * The chain settings changed: the screen clears its pages and the chain is loaded again.
     */
    public void refresh() {
        host.onSettingsChanged();
        reload();
    }

    /**
     * Order (the strategy builder's): the order entry for the combo of the legs on the underlying,
     * each leg's ratio its quantity, negative for a sold leg. The button asked for read-write
     * access before.
     */
    public void refreshData() {
        if (m_model.isEmpty()) {
            return;
        }
        ComboContract combo = new ComboContract(m_conidEx);
        for (StrikeData leg : m_model.getLegs()) {
            combo.getLegs().add(new ComboContract.ComboLeg(new ComboContract(leg.getLegKey()), leg.isBuy() ? leg.getQuantity() : -leg.getQuantity()));
        }
        QuotePersistentItem item = new QuotePersistentItem.Builder(new ComboContract(ComboContract.serialize(combo)))
                .setUnderlying(m_symbol).setSecType(SecType.BAG.getCode()).setTradingClass(m_symbol).build();
        startScreen(AppPlatformHolder.getActivityRouter().getOrderActivityClass(), new Contract(item), OrderSide.BUY.code());
    }

    /**
     * Watchlist (the options panel's): the selected option, the only leg outside the strategy
     * builder, is offered for adding to watchlists.
     */
    public void pause() {
        addLegsToWatchlist();
    }

    /**
     * Order (the options panel's): the order entry for the selected option, on the side of its
     * leg. The button asked for read-write access before.
     */
    public void resume() {
        StrikeData leg = m_model.getLegs().size() == 1 ? m_model.getLegs().get(0) : null;
        if (leg != null) {
            startScreen(AppPlatformHolder.getActivityRouter().getOrderActivityClass(), contract(leg.getLegKey()), leg.getSide());
        }
    }

    /**
     * While not updating, the strike rows get no market data.
     */
    public void setUpdating(boolean updating) {
        if (m_updating == updating) {
            return;
        }
        m_updating = updating;
        if (updating) {
            subscribeQuotes();
        } else {
            unsubscribeQuotes();
        }
    }

    /**
     * Loading is raised when legs are added and ends with the next market data of a leg.
     */
    public void setLoading(boolean loading) {
        m_loading = loading;
        if (loading) {
            host.refreshStockLegButton();
        }
    }

    public boolean isRefreshing() {
        return m_loading;
    }

    /**
     * Ready once the expiries are loaded and the load did not fail.
     */
    public boolean isReady() {
        return m_pageTracker.isLoaded() && !m_failed;
    }

    public OnFailAction getFailAction() {
        return m_failAction;
    }

    /**
     * The conidEx of the chain: the conid the screen was opened with, plus the exchange the user
     * chose, if any. Chain settings are kept under it.
     */
    public String getExchange() {
        return m_appliedExchange != null ? m_conidEx + "@" + m_appliedExchange : m_conidEx;
    }

    /**
     * Returns whether the exchange changed; the chain is then loaded again for it.
     */
    public boolean applyExchange(String exchange) {
        if (CommonUtils2.equalStrings(m_exchange, exchange)) {
            return false;
        }
        m_exchange = exchange;
        m_appliedExchange = exchange;
        reload();
        return true;
    }

    public String getUnderlyingSymbol() {
        return m_symbol;
    }

    /**
     * The security type of the underlying, or the one the screen was opened with when there is no
     * underlying record.
     */
    public String getSecTypeName() {
        String secType = m_record != null ? m_record.getSecType() : null;
        return secType != null ? secType : m_secType;
    }

    public ChainPageModel getModel() {
        return m_model;
    }

    public OptionChainPageTracker getPageTracker() {
        return m_pageTracker;
    }

    public OptionChainRow getSelectedRow() {
        return m_selectedRow;
    }

    public boolean isComboMode() {
        return m_comboMode;
    }

    /**
     * Switches the strategy builder on or off; off drops the legs. Returns whether the mode
     * changed.
     */
    public boolean isCallSide(boolean comboMode) {
        if (m_comboMode == comboMode) {
            return false;
        }
        m_comboMode = comboMode;
        if (!comboMode) {
            dropLegs();
        }
        // The options panel of a single selected option shows only outside the builder.
        host.dismissComboOptionsSelection();
        host.onModeChanged(comboMode);
        m_pageTracker.notifyPages();
        return true;
    }

    /**
     * Details (the options panel's): the contract details of the selected option, the only leg
     * outside the strategy builder.
     */
    public void clearLegs() {
        StrikeData leg = m_model.getLegs().size() == 1 ? m_model.getLegs().get(0) : null;
        if (leg != null) {
            startScreen(AppPlatformHolder.getActivityRouter().getContractDetailsActivityClass(), contract(leg.getLegKey()), null);
        }
    }

    /**
     * Removes every leg of the combo.
     */
    private void dropLegs() {
        for (StrikeData leg : new ArrayList<StrikeData>(m_model.getLegs())) {
            m_model.editLeg(leg.getContract(), leg.getLegKey(), leg.getLegData(), true, leg.isBuy());
        }
        if (!m_comboMode) {
            host.dismissComboOptionsSelection();
        }
        m_pageTracker.notifyPages();
    }

    /**
     * The contracts of the combo legs are handed on, to be added to watchlists.
     */
    public void addLegsToWatchlist() {
        List<String> keys = new ArrayList<String>();
        for (StrikeData leg : m_model.getLegs()) {
            keys.add(leg.getContract().getConidEx());
        }
        loadContracts(keys);
    }

    /**
     * A tapped side of a strike is added to the legs, or removed when held. Outside the strategy
     * builder it is the only leg (the selected option), and the options panel shows while it is
     * held. False while its contract is not resolved.
     */
    public boolean subscribeLeg(OptionContract contract, OptionRight right, String expiry, boolean buy) {
        String conidEx = contract.getConidEx();
        if (CommonUtils2.isEmptyText(conidEx)) {
            return false;
        }
        m_selectedRow = findRow(expiry, contract.getStrike());
        if (!m_comboMode) {
            for (StrikeData leg : new ArrayList<StrikeData>(m_model.getLegs())) {
                if (!conidEx.equals(leg.getLegKey())) {
                    m_model.editLeg(leg.getContract(), leg.getLegKey(), leg.getLegData(), true, leg.isBuy());
                }
            }
        }
        m_model.editLeg(contract, conidEx, right, true, buy);
        if (!m_comboMode) {
            if (m_model.isEmpty()) {
                host.dismissComboOptionsSelection();
            } else {
                host.showComboOptionsSelection();
            }
        }
        m_pageTracker.notifyPages();
        host.refreshStockLegButton();
        return true;
    }

    /**
     * True once the strikes of the expiry are loaded; otherwise they are requested and the page is
     * selected again when they arrive.
     */
    public boolean hasStrike(String expiry) {
        OptionChainPage page = findPage(expiry);
        if (page == null) {
            return false;
        }
        if (page.strikes != null) {
            return true;
        }
        loadStrikes(page, true);
        return false;
    }

    /**
     * A page that is shown without its view gets its strikes.
     */
    public void updateSubscription(OptionChainPage page) {
        if (page.strikes == null) {
            loadStrikes(page, false);
        } else {
            page.notifyChanged();
        }
    }

    /**
     * Subscribes the market data of both sides of the requested strikes; each id is one strike or a
     * range "first-last" of the page's strikes.
     */
    public void requestChainData(OptionChainPage page, VectorList ids) {
        onTimingLog("requestChainData " + page.getExpiry() + " " + ids);
        for (int i = 0; i < ids.size(); i++) {
            String id = (String) ids.get(i);
            int dash = id.indexOf('-', 1);
            String first = dash > 0 ? id.substring(0, dash) : id;
            String last = dash > 0 ? id.substring(dash + 1) : id;
            boolean inRange = false;
            for (OptionChainRow row : page.getRows()) {
                if (CommonUtils2.equalStrings(row.getStrike(), first)) {
                    inRange = true;
                }
                if (inRange) {
                    subscribeSide(page, row, true);
                    subscribeSide(page, row, false);
                }
                if (CommonUtils2.equalStrings(row.getStrike(), last)) {
                    inRange = false;
                }
            }
        }
    }

    public void showMessage(String message) {
        final Activity activity = host.getActivity();
        if (activity != null && !CommonUtils2.isEmptyText(message)) {
            host.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /** The router of the price panel on the underlying's record, or null. */
    public RecordRouter getRowListener() {
        for (RecordRouter router : m_listeners) {
            if (router.listener == host.pricePanelListenable()) {
                return router;
            }
        }
        return null;
    }

    /** The router of the symbol header on the underlying's record, or null. */
    public RecordRouter getSelectionRouter() {
        for (RecordRouter router : m_listeners) {
            if (router.listener == host.headerListenable()) {
                return router;
            }
        }
        return null;
    }

    public void addListener(RecordRouter router) {
        m_listeners.add(router);
        if (m_subscribed && m_record != null) {
            m_record.subscribeRecordListener(router);
            router.attachRecord(m_record);
        }
    }

    public void removeListener(RecordRouter router) {
        m_listeners.remove(router);
        if (m_record != null) {
            m_record.unsubscribeListener(router);
        }
    }

    private void loadChain() {
        onTimingLog("loadChain " + m_symbol + " " + m_exchange);
        final OptionChain chain = new OptionChain(m_symbol, null, m_exchange, null);
        m_chain = chain;
        chain.load(false, new ChainCallback() {
            @Override
            public void onDone() {
                if (m_chain != chain) {
                    return;
                }
                onTimingLog("expiries loaded");
                List<ExpirationData> expirations = chain.getExpirations();
                if (CommonUtils2.isEmptyCollection(expirations)) {
                    // No expiry in the chosen time period: the settings are offered.
                    fail(OnFailAction.OPEN_SETTINGS);
                    return;
                }
                if (chain.getCurrentExchange() != null) {
                    m_exchange = chain.getCurrentExchange();
                }
                StringList expiries = new StringList();
                for (ExpirationData expiration : expirations) {
                    expiries.addString(expiration.getDate());
                    m_expirations.put(expiration.getDate(), expiration);
                }
                m_pageTracker.loadPages(expiries, null);
                host.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deliverChain();
                    }
                });
            }

            @Override
            public void onError(String text) {
                if (m_chain == chain) {
                    CommonUtils2.logErrorMessage("option chain load failed: " + text);
                    fail(OnFailAction.CLOSE_SCREEN);
                }
            }
        });
    }

    private void fail(OnFailAction action) {
        m_failed = true;
        m_failAction = action;
        host.onFail();
    }

    /**
     * Hands the exchanges and the expiry pages to the screen and selects the current expiry.
     * Weekly (non-regular) expiries get the highlighted tab.
     */
    private void deliverChain() {
        OptionChain chain = m_chain;
        if (chain == null) {
            return;
        }
        StringList exchanges = new StringList();
        if (chain.getExchanges() != null) {
            for (String exchange : chain.getExchanges()) {
                exchanges.addString(exchange);
            }
        }
        host.onExchangeChoicesLoaded(exchanges);
        StringList expiries = new StringList();
        StringList highlights = new StringList();
        StringList classes = new StringList();
        for (OptionChainPage page : m_pageTracker.getPages()) {
            ExpirationData expiration = m_expirations.get(page.getExpiry());
            expiries.addString(page.getExpiry());
            highlights.addString(expiration != null && !expiration.isRegular() ? "W" : null);
            classes.addString(expiration != null ? expiration.getTradingClass() : null);
        }
        host.onExpiriesLoaded(expiries, null, highlights, classes);
        ExpirationData current = chain.getCurrentExpiration();
        String expiry = current != null && m_pageTracker.hasPage(current.getDate()) ? current.getDate() : expiries.getString(0);
        host.selectPage(expiry);
    }

    /**
     * Loads the strikes of one page; their call and put contracts resolve the sides of its rows.
     */
    private void loadStrikes(final OptionChainPage page, final boolean select) {
        final String expiry = page.getExpiry();
        ExpirationData expiration = m_expirations.get(expiry);
        if (expiration == null || m_strikes.containsKey(expiry)) {
            if (select && expiration != null) {
                m_selectOnLoad.add(expiry);
            }
            return;
        }
        final ExpirationStrikes strikes = new ExpirationStrikes(m_chain, expiration);
        m_strikes.put(expiry, strikes);
        strikes.load(new ChainCallback() {
            @Override
            public void onDone() {
                onTimingLog("strikes loaded " + expiry);
                List<StrikeContracts> contracts = strikes.getContracts();
                StringBuilder calls = new StringBuilder();
                StringBuilder puts = new StringBuilder();
                for (StrikeContracts contract : contracts) {
                    if (calls.length() > 0) {
                        calls.append(';');
                        puts.append(';');
                    }
                    calls.append(contract.getStrike());
                    puts.append(contract.getStrike());
                }
                host.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        page.loadStrikes(expiration.getId(), calls.toString(), puts.toString(), nearestStrike(contracts));
                        for (StrikeContracts contract : contracts) {
                            OptionChainRow row = page.rowsByKey.get(contract.getStrike());
                            if (row != null) {
                                row.callModel.setConidEx(contract.getCall());
                                row.putModel.setConidEx(contract.getPut());
                            }
                        }
                        if (m_selectOnLoad.remove(expiry) || select) {
                            host.selectPage(expiry);
                        }
                    }
                });
            }

            @Override
            public void onError(String text) {
                // A later selection of the page tries again.
                m_strikes.remove(expiry);
                CommonUtils2.logErrorMessage("strikes of " + expiry + " failed: " + text);
            }
        });
    }

    /**
     * The strike closest to the underlying's last price, where the page is scrolled to first.
     */
    private String nearestStrike(List<StrikeContracts> contracts) {
        Double price = m_record != null ? NumberUtils.parseDoubleSafe(m_record.getLastPrice()) : null;
        String nearest = null;
        double distance = Double.MAX_VALUE;
        if (price != null) {
            for (StrikeContracts contract : contracts) {
                Double value = contract.getStrikeValue();
                if (value != null && Math.abs(value - price) < distance) {
                    distance = Math.abs(value - price);
                    nearest = contract.getStrike();
                }
            }
        }
        return nearest;
    }

    private OptionChainPage findPage(String expiry) {
        return expiry != null && m_pageTracker.hasPage(expiry) ? m_pageTracker.getPage(m_pageTracker.indexOf(expiry)) : null;
    }

    private OptionChainRow findRow(String expiry, String strike) {
        OptionChainPage page = findPage(expiry);
        return page != null ? page.rowsByKey.get(strike) : null;
    }

    /**
     * Contracts are built from the market data records of the given options and handed to
     * onContractsLoaded on the UI thread.
     */
    private void loadContracts(List<String> conidExs) {
        final Contract[] contracts = new Contract[conidExs.size()];
        for (int i = 0; i < contracts.length; i++) {
            contracts[i] = contract(conidExs.get(i));
        }
        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onContractsLoaded(contracts);
            }
        });
    }

    /** The contract of an option, from its market data record when there is one. */
    private static Contract contract(String conidEx) {
        Record record = Control.getInstance().getRecordByConidEx(conidEx);
        return record != null ? Contract.fromRecord(record) : new Contract(new QuotePersistentItem(new ComboContract(conidEx)));
    }

    /** Opens the screen of the contract (the order entry with the side, when there is one). */
    private void startScreen(Class<? extends Activity> screen, Contract contract, Character side) {
        Activity activity = host.getActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, screen).putExtra(Contract.DATA_KEY, contract);
            if (side != null) {
                intent.putExtra("atws.act.contractdetails.orderSide", side.charValue());
            }
            activity.startActivity(intent);
        }
    }

    private void subscribeSide(OptionChainPage page, OptionChainRow row, boolean isCall) {
        String conidEx = row.getSideModel(isCall).getConidEx();
        if (CommonUtils2.isEmptyText(conidEx)) {
            return;
        }
        SideQuote held = m_quotes.get(conidEx);
        if (held != null) {
            // Already subscribed: the row was requested again, so it is filled from the record.
            held.m_received = false;
            if (held.m_sideRecord != null) {
                held.updateFromRecord(held.m_sideRecord);
            }
            return;
        }
        SideQuote quote = new SideQuote(page, row, isCall, Control.getInstance().getRecordByConidEx(conidEx));
        m_quotes.put(conidEx, quote);
        if (m_subscribed && m_updating) {
            quote.subscribe();
        }
    }

    private void subscribeQuotes() {
        if (m_subscribed && m_updating) {
            for (SideQuote quote : m_quotes.values()) {
                quote.subscribe();
            }
        }
    }

    private void unsubscribeQuotes() {
        for (SideQuote quote : m_quotes.values()) {
            quote.unsubscribe();
        }
    }

    /**
     * The market data of one side of one strike row, copied into the row as it arrives.
     */
    private final class SideQuote implements RecordUpdater {
        private final OptionChainPage m_page;
        private final OptionChainRow m_row;
        private final boolean m_isCall;
        private final Record m_sideRecord;
        private final RecordRouter m_router;
        private boolean m_received;

        SideQuote(OptionChainPage page, OptionChainRow row, boolean isCall, Record record) {
            m_page = page;
            m_row = row;
            m_isCall = isCall;
            m_sideRecord = record;
            m_router = new RecordRouter(this, LEG_FIELDS);
        }

        void subscribe() {
            if (m_sideRecord != null) {
                m_sideRecord.subscribeRecordListener(m_router);
            }
        }

        void unsubscribe() {
            if (m_sideRecord != null) {
                m_sideRecord.unsubscribeListener(m_router);
            }
        }

        @Override
        public void updateFromRecord(Record record) {
            host.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // the record's fields are merged under their lock: the network thread updates them meanwhile
                    // (getData is null while the record holds none, e.g. once it was cleared)
                    FixMessage data = record.getData();
                    if (data != null) {
                        synchronized (data) {
                            m_row.addOrder(data, m_isCall);
                        }
                    }
                    m_row.setBid(record.getBid(), m_isCall);
                    m_row.setAsk(record.getAsk(), m_isCall);
                    m_row.setLast(record.getLastPrice(), m_isCall);
                    m_row.setVolume(record.getVolume(), m_isCall);
                    m_row.setOpenInterest(record.getOpenInterest(), m_isCall);
                    m_row.setImpliedVol(record.getImpliedVolatility(), m_isCall);
                    m_row.setDelta(record.getDelta(), m_isCall);
                    m_row.setVega(record.getVega(), m_isCall);
                    m_row.setTheta(NumberUtils.parseDoubleSafe(record.getTheta()), m_isCall);
                    m_row.setChange(record.getChange(), m_isCall);
                    if (!m_received) {
                        m_received = true;
                        m_row.toggleReceivedState();
                    }
                    if (m_loading && m_row.getSideModel(m_isCall).getOrderSide() != OrderSide.NONE) {
                        m_loading = false;
                        host.refreshStockLegButton();
                    }
                    m_page.notifyChanged();
                }
            });
        }
    }
}
