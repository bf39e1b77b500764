package uportfolio;

import account.AllocationAccount;
import app.message.FixMessage;
import app.message.MessageProxy;
import app.text.tags.FixTags;
import control.Control;
import portfolio.Partition;
import portfolio.Position;
import portfolio.PositionParser;
import utils.CommonUtils2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The portfolio of one account, of one type (common, forex, totals only, option exercise): its
 * subscription on the server, the positions and partitions that the updates carry, and the
 * listeners told about them.
 */
public class UPortfolio {
    private static final int[] GROUP_TAGS = {PositionParser.POSITION_TAG, PositionParser.PARTITION_TAG};

    private final AllocationAccount m_account;
    private final UPortfolioType m_type;
    private final List<UPortfolioListener> m_listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Position> m_positions = new ConcurrentHashMap<>();
    private volatile List<String> m_partitionFlags = Collections.emptyList();
    private volatile String m_rowId;
    private volatile boolean m_visible = true;
    private UPortfolioProcessor m_processor;

    public UPortfolio(AllocationAccount account, UPortfolioType type) {
        m_account = account;
        m_type = type;
    }

    public AllocationAccount getAccount() {
        return m_account;
    }

    public UPortfolioType getType() {
        return m_type;
    }

    /** The row id of the last subscription; null while not subscribed. */
    public String getPortfolioRowId() {
        return m_rowId;
    }

    /** The partition flags of the last update; empty until one came. */
    public List<String> getPartitionFlags() {
        return m_partitionFlags;
    }

    /** The position under its contract key (conidEx); null when the portfolio holds none. */
    public Position findPosition(String key) {
        return key == null ? null : m_positions.get(key);
    }

    public java.util.Collection<Position> getPositions() {
        return m_positions.values();
    }

    public void addPortfolioListener(UPortfolioListener listener) {
        if (!m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }
    }

    /** The last listener gone, the subscription is dropped. */
    public void removePortfolioListener(UPortfolioListener listener) {
        m_listeners.remove(listener);
        if (m_listeners.isEmpty()) {
            unsubscribe();
        }
    }

    /**
     * Subscribes (again) with the given row types and column options; a null value leaves its
     * field out of the request.
     */
    public synchronized void subscribeWithRowId(String rowId, String option) {
        m_rowId = rowId;
        Control control = Control.getInstance();
        if (m_processor == null) {
            m_processor = UPortfolioProcessor.create(this);
            control.setCommand(m_processor);
        }
        FixMessage request = new FixMessage(m_type.messageType());
        request.addNewId();
        if (m_account != null) {
            request.addField(FixTags.ACCOUNT.create(m_account.getAccountNumber()));
        }
        if (rowId != null) {
            request.addField(FixTags.ROW_TYPES_FLAGS.create(rowId));
        }
        if (option != null) {
            request.addField(FixTags.CLIENT_PORTFOLIO_CAPABILITIES.create(option));
        }
        control.sendMessage(request, null);
    }

    public synchronized void unsubscribe() {
        UPortfolioProcessor processor = m_processor;
        if (processor == null) {
            return;
        }
        m_processor = null;
        m_rowId = null;
        Control control = Control.getInstance();
        FixMessage request = new FixMessage(m_type.messageType());
        request.addNewId();
        request.addField(FixTags.UNSUBSCRIBE_FLAG.create(true));
        control.sendMessage(request, null);
        control.unsetCommand(processor);
    }

    /** An update: its positions replace the ones under the same key, each partition is passed on. */
    void onUpdate(MessageProxy message) {
        PositionParser parser = new PositionParser(message, GROUP_TAGS);
        for (Position position : parser.getPositions()) {
            String key = position.getTradingCode();
            if (key != null) {
                m_positions.put(key, position);
            }
        }
        String flags = message.getField(FixTags.PARTITION_FLAGS.getId());
        if (!CommonUtils2.isEmptyText(flags)) {
            m_partitionFlags = new ArrayList<>(Arrays.asList(flags.split(",")));
        }
        setVisible(true);
        List<Partition> partitions = parser.getPartitions();
        if (partitions != null) {
            for (Partition partition : partitions) {
                for (UPortfolioListener listener : m_listeners) {
                    listener.onPartitionChanged(this, partition);
                }
            }
        }
    }

    /** A failed request hides the portfolio until the next update. */
    void onError(String error) {
        CommonUtils2.logErrorMessage("UPortfolio " + m_type + " request failed: " + error);
        setVisible(false);
    }

    private void setVisible(boolean visible) {
        if (m_visible != visible) {
            m_visible = visible;
            for (UPortfolioListener listener : m_listeners) {
                listener.onVisibilityChanged(this, visible);
            }
        }
    }
}
