package alerts;

import atws.shared.activity.base.StateDialogSubscription;

/**
 * The model behind an alerts screen's subscription: the contract and the query that the
 * subscription routes to it, and a snapshot of both.
 */
public class AlertsController {

    private final StateDialogSubscription<?> m_host;
    private Long m_conid;
    private boolean m_updateExchange;
    private boolean m_updateTimezone;
    private String m_query;
    private String m_queryExtra;

    public AlertsController(StateDialogSubscription<?> host) {
        m_host = host;
    }

    public StateDialogSubscription<?> getHost() {
        return m_host;
    }

    /**
     * Takes the contract; the flags tell whether its exchange and its time zone are taken with it.
     */
    public void updateContract(Long conid, boolean updateExchange, boolean updateTimezone) {
        m_conid = conid;
        m_updateExchange = updateExchange;
        m_updateTimezone = updateTimezone;
    }

    public void setQuery(String query, String extra) {
        m_query = query;
        m_queryExtra = extra;
    }

    /** A data model of the host subscription, for the host's screen. */
    @SuppressWarnings("unchecked")
    public <T extends android.app.Activity> StateDialogSubscription<T>.DataModel buildDataModel() {
        return (StateDialogSubscription<T>.DataModel) m_host.new DataModel();
    }

    public Snapshot captureSnapshot() {
        return new Snapshot(m_conid, m_updateExchange, m_updateTimezone, m_query, m_queryExtra);
    }

    /**
     * The contract and query of the model at one moment.
     */
    public static class Snapshot {
        private final Long m_conid;
        private final boolean m_updateExchange;
        private final boolean m_updateTimezone;
        private final String m_query;
        private final String m_queryExtra;

        public Snapshot(Long conid, boolean updateExchange, boolean updateTimezone, String query, String queryExtra) {
            m_conid = conid;
            m_updateExchange = updateExchange;
            m_updateTimezone = updateTimezone;
            m_query = query;
            m_queryExtra = queryExtra;
        }

        public Long getConid() {
            return m_conid;
        }

        public boolean isUpdateExchange() {
            return m_updateExchange;
        }

        public boolean isUpdateTimezone() {
            return m_updateTimezone;
        }

        public String getQuery() {
            return m_query;
        }

        public String getQueryExtra() {
            return m_queryExtra;
        }
    }
}
