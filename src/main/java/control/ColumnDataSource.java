package control;

import app.chart.model.CapabilityRegistry;
import app.contract3.ComboContract;
import app.contract3.ContractDetails;
import app.message.FixMessage;
import app.text.tags.FixTags;
import app.columnids.MarketField;
import portfolio.PositionUtils;
import utils.Logger;

/**
 * The data that table columns read from one contract's market data: the contract, its request, and
 * every field the server sent for it so far.
 */
public abstract class ColumnDataSource {
    public static final Logger logger = new Logger("Record");

    private final ComboContract m_contract;
    private final String m_requestId;
    /** All fields received so far, the newest value of each. */
    private final FixMessage m_fields = new FixMessage("i");
    private String m_title;
    private String m_marketState;
    private Long m_timestamp;
    private Integer m_displayPrecision;
    private ContractDetails m_contractDetails;
    /** Alternative texts by field tag; no message carries them yet. */
    private final java.util.Map<Integer, String> m_altTexts = new java.util.concurrent.ConcurrentHashMap<>();
    private int m_tick;
    /** The colour name of the contract's row text; no message carries it yet. */
    private String m_colorName;
    /** The text that decides the colour of the record's value; no message carries it yet. */
    private String m_valueText;
    /** When the record was last read (touch); 0: never. */
    private long m_touchTime;

    protected ColumnDataSource(ComboContract contract, String requestId) {
        m_contract = contract;
        m_requestId = requestId;
    }

    /** The portfolio side of this contract's data, made for the given contract. */
    public abstract RecordBase createPortfolio(ComboContract contract);

    /** A one-line description of the record for log lines. */
    public abstract String getDescriptionText();

    public abstract Boolean isLocked();

    public abstract String getCurrency();

    /** The label the user gave the contract, shown in place of its symbol. */
    public abstract String getCustomLabel();

    public abstract String getMarketDataAvailability();

    public abstract String getLastPrice();

    public ComboContract getContract() {
        return m_contract;
    }

    public String getColorName() {
        return m_colorName;
    }

    public String getValueText() {
        return m_valueText;
    }

    public String getRequestId() {
        return m_requestId;
    }

    public int getConId() {
        return m_contract != null ? m_contract.getConId() : 0;
    }

    /** The key of the contract, as the server names it (conid and exchange). */
    public String getConidEx() {
        return m_contract != null ? m_contract.getUniqueKey() : null;
    }

    /** The key the record of this contract is found by (its conidEx). */
    public String getRecordKey() {
        return getConidEx();
    }

    public String getSecType() {
        return getFieldValue(FixTags.SEC_TYPE.getId());
    }

    public void setSecType(String code) {
        synchronized (m_fields) {
            m_fields.replaceField(FixTags.SEC_TYPE.parseValue(code));
        }
    }

    /** Sets a field as if the server had sent it, e.g. from a list the app loaded itself. */
    protected void putField(FixTags.FixTagDescription tag, String value) {
        synchronized (m_fields) {
            m_fields.replaceField(tag.parseValue(value));
        }
    }

    public void setSymbol(String symbol) {
        putField(FixTags.SYMBOL, symbol);
    }

    public void setCompanyName(String companyName) {
        putField(FixTags.COMPANY_NAME, companyName);
    }

    public void setDescription(String description) {
        putField(FixTags.DESCRIPTION, description);
    }

    public ContractDetails getOrCreateContractDetails() {
        if (m_contractDetails == null) {
            m_contractDetails = new ContractDetails();
        }
        return m_contractDetails;
    }

    /** The symbol the server sent, else the contract's. */
    public String getSymbol() {
        String symbol = getFieldValue(FixTags.SYMBOL.getId());
        return symbol != null || m_contract == null ? symbol : m_contract.getSymbol();
    }

    public String getSymbolName() {
        return getSymbol();
    }

    public String getExchange() {
        return getFieldValue(FixTags.EXCHANGE.getId());
    }

    public String getDisplaySymbol() {
        return getFieldValue(FixTags.DISPLAY_SYMBOL.getId());
    }

    /** There is a position in the contract: the server sent a position other than zero. */
    public boolean isPosition() {
        return PositionUtils.isNonZero(getFieldValue(FixTags.POSITION.getId()));
    }

    public boolean isCombo() {
        return m_contract != null && m_contract.hasLegs();
    }

    /** Expired once the server counts the days to expiration below zero. */
    public boolean isExpired() {
        String days = getFieldValue(FixTags.DAYS_TO_EXPIRATION.getId());
        try {
            return days != null && Integer.parseInt(days.trim()) < 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public String getDescription1() {
        return getFieldValue(FixTags.DESCRIPTION1.getId());
    }

    public String getDescription2() {
        return getFieldValue(FixTags.DESCRIPTION2.getId());
    }

    public String getDescription3() {
        return getFieldValue(FixTags.DESCRIPTION3.getId());
    }

    public String getDescription4() {
        return getFieldValue(FixTags.DESCRIPTION4.getId());
    }

    public String getFieldValue(int tag) {
        synchronized (m_fields) {
            return m_fields.getFieldValue(tag);
        }
    }

    /** The unit the contract's quantity is counted in, as the server sent it. */
    public String getQuantityUnit() {
        return getFieldValue(FixTags.UNIT.getId());
    }

    /** The fields received so far; null while none has arrived. */
    public FixMessage getData() {
        synchronized (m_fields) {
            return m_fields.getAllFields().isEmpty() ? null : m_fields;
        }
    }

    /** The alternative text of a column's field, read when the field itself has no text. */
    public String getAltText(int tag) {
        return m_altTexts.get(tag);
    }

    /** The direction of the last price's latest change: above 0 up, below 0 down, 0 none. */
    public int getTick() {
        return m_tick;
    }

    /** Compares the new last price to the old one; a price that can't be read gives no direction. */
    protected void updateTick(String oldPrice, String newPrice) {
        Double oldValue = utils.NumberUtils.parseDoubleSafe(oldPrice);
        Double newValue = utils.NumberUtils.parseDoubleSafe(newPrice);
        m_tick = oldValue == null || newValue == null ? 0 : Double.compare(newValue, oldValue);
    }

    public String getTitle() {
        return m_title;
    }

    public void setTitle(String title) {
        m_title = title;
    }

    public String getMarketState() {
        return m_marketState;
    }

    public void setMarketState(String marketState) {
        m_marketState = marketState;
    }

    public Long getTimestamp() {
        return m_timestamp;
    }

    public void setTimestamp(Long timestamp) {
        m_timestamp = timestamp;
    }

    /** Marks the record read now; nothing of the code reads the time yet. */
    public void touch() {
        m_touchTime = System.currentTimeMillis();
    }

    public long getTouchTime() {
        return m_touchTime;
    }

    public Integer getDisplayPrecision() {
        return m_displayPrecision;
    }

    public void setDisplayPrecision(Integer displayPrecision) {
        m_displayPrecision = displayPrecision;
    }

    /** The symbol of the underlying as the server sent it; null while none came. */
    public String getUnderlyingSymbol() {
        return getFieldValue(FixTags.UNDERLYING_SYMBOL.getId());
    }

    /**
     * The underlying of the contract: the underlying symbol (else the one of the contract details)
     * with the company name of the details; null while no symbol is known.
     */
    public Underlying getUnderlying() {
        ContractDetails details = getContractDetails();
        String symbol = getUnderlyingSymbol();
        if ((symbol == null || symbol.isEmpty()) && details != null) {
            symbol = details.getUnderlying();
        }
        return symbol != null && !symbol.isEmpty() ? new Underlying(symbol, details != null ? details.getCompanyName() : null) : null;
    }

    public ContractDetails getContractDetails() {
        return m_contractDetails;
    }

    public void setContractDetails(ContractDetails contractDetails) {
        m_contractDetails = contractDetails;
    }

    public CapabilityRegistry getChartCapabilities() {
        return Control.getInstance().getCapabilityRegistry();
    }

    public CapabilityRegistry getCapabilities() {
        return getChartCapabilities();
    }

    public CapabilityRegistry getCapabilityRegistry() {
        return getChartCapabilities();
    }

    /** Keeps the message's fields; each field that changed goes into the buffer. */
    public void onMarketData(FixMessage msg, MktDataChangeSet buffer) {
        synchronized (m_fields) {
            m_fields.mergeChanges(msg, null, buffer);
        }
    }

    /** Forgets the received data; the subclass forgets its portfolio as well when asked. */
    public synchronized void clearRecord(boolean clearPortfolio) {
        synchronized (m_fields) {
            m_fields.getAllFields().clear();
        }
        m_title = null;
        m_marketState = null;
        m_timestamp = null;
        m_displayPrecision = null;
    }

    /** The changes that clearing the record makes: each held value goes to null. */
    public MktDataChangeSet createUpdateBuffer() {
        MktDataChangeSet buffer = new MktDataChangeSet();
        if (m_title != null) {
            buffer.add(FixTags.TITLE.getId(), MarketField.TITLE, m_title, null);
        }
        if (m_marketState != null) {
            buffer.add(FixTags.MARKET_STATE.getId(), MarketField.MARKET_STATE, m_marketState, null);
        }
        if (m_displayPrecision != null) {
            buffer.add(FixTags.DISPLAY_PRECISION.getId(), MarketField.DISPLAY_PRECISION, m_displayPrecision, null);
        }
        return buffer;
    }
}
