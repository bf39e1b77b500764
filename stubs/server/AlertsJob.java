// A plain stand-in for the broker's server (not the real one): the price alerts.
package server;

import app.text.tags.FixTags;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The alerts ("t", the sub-type in 20319 MESSAGE_SUBTYPE, as alert.CancelOrderRequest writes it):
 * <ul>
 * <li>"s" saves an alert (AlertInfo.serialize: 11 for an existing one, 6228 name, 1 account, ...,
 * 6136 the number of conditions, then each condition from 6222 to 20586); answered with its id in
 * 20033, 20561 success, 58 text and 20529 status (SendAlertRequest's fields);</li>
 * <li>"l" lists the account's alerts (AlertsStorage): a snapshot (20523) with, per alert, the
 * summary fields that the list's records keep (AlertSummaryField): 11 the id, 6228 the name (the
 * row's text), 20025 active (the row's first flag), 20604 triggered;</li>
 * <li>"d" the details of one alert (20033): 20476 when found, the AlertField and ConditionField tags
 * (20116 the condition's contract described from the state);</li>
 * <li>"a" activates or deactivates (20157) the alert 20033 (a new alert is saved inactive); "c" deletes the alert 20033 (-1: all).</li>
 * </ul>
 * A second thread checks the active alerts' price conditions (type 1, 20113 "conid[@exchange]",
 * 20351 "&gt;=" or "&lt;=", 20621 the price) against the state's last price each second: a crossed
 * one is triggered (and deactivated unless repeatable): the account gets a notification of it
 * (NotificationsJob), and its row goes as an unsolicited "t" with 20560 "l" to the sessions whose
 * list shows that account (the last "l" names it; an empty account ends that).
 */
public final class AlertsJob {
    private static final int[] CONDITION_TAGS = {6222, 20113, 20116, 20351, 20605, 20621, 20295, 20586};
    /** The session attribute: the account whose alerts the session's list shows. */
    private static final String SUBSCRIBED = "alerts.account";
    private static final int[] SETTING_TAGS = {7110, 126, 20458, 6433, 20499, 20500, 20317, 20519, 20394, 20345, 20331};

    private final BrokerServer m_server;
    private final Map<Long, Alert> m_alerts = new ConcurrentHashMap<>();
    private final AtomicLong m_nextId = new AtomicLong(1);
    /** The id of each account's MTA alert (the trading assistant's), made at its first request. */
    private final Map<String, Long> m_mtaIds = new ConcurrentHashMap<>();

    /** One alert as the app sent it. */
    private static final class Alert {
        final long m_id;
        String m_account;
        String m_name;
        /** Off for a new alert until the app's "a" turns it on, as the app sends right after the save. */
        volatile boolean m_active;
        volatile boolean m_triggered;
        Fix m_fields;
        List<Fix> m_conditions = new ArrayList<>();

        Alert(long id) {
            m_id = id;
        }
    }

    private AlertsJob(BrokerServer server) {
        m_server = server;
    }

    public static void register(BrokerServer server) {
        AlertsJob job = new AlertsJob(server);
        server.register("t", job::onAlert);
        ScheduledExecutorService checker = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "stand-in alerts :" + server.getPort());
            thread.setDaemon(true);
            return thread;
        });
        checker.scheduleWithFixedDelay(job::checkTriggers, 1, 1, TimeUnit.SECONDS);
    }

    void onAlert(Session session, Fix request) {
        String subType = request.get(FixTags.MESSAGE_SUBTYPE.getId());
        BrokerServer.log("#" + session.getId() + " alerts " + subType + ": " + request);
        if ("s".equals(subType)) {
            onSave(session, request);
        } else if ("l".equals(subType)) {
            // the account whose updates the session takes from now on; none after an empty one
            String account = request.get(FixTags.ACCOUNT.getId());
            if (account == null || account.isEmpty()) {
                session.getAttributes().remove(SUBSCRIBED);
            } else {
                session.getAttributes().put(SUBSCRIBED, account);
            }
            session.send(snapshot(Fix.replyTo(request), account));
        } else if ("d".equals(subType)) {
            Alert alert = request.has(FixTags.FIELD_381.getId()) ? mta(session.getAccount()) : find(request);
            Fix reply = Fix.replyTo(request);
            if (alert != null) {
                reply.put(FixTags.RESULT_MARKER.getId(), true).put(FixTags.ACCOUNT.getId(), alert.m_account)
                        .put(FixTags.ORDER_ID.getId(), alert.m_id).put(FixTags.ALERT_NAME.getId(), alert.m_name)
                        .put(FixTags.ACTIVATED.getId(), alert.m_active).put(FixTags.TRIGGERED.getId(), alert.m_triggered);
                copy(alert.m_fields, reply, SETTING_TAGS);
                reply.put(FixTags.ALERT_STATUS.getId(), status(alert)).put(FixTags.CONDITION_SIZE.getId(), alert.m_conditions.size());
                for (Fix condition : alert.m_conditions) {
                    copy(condition, reply, CONDITION_TAGS);
                }
            }
            session.send(reply);
        } else if ("a".equals(subType)) {
            Alert alert = find(request);
            if (alert != null) {
                alert.m_active = "1".equals(request.get(FixTags.DPR_FLAG.getId()));
            }
            session.send(Fix.replyTo(request).put(FixTags.ALERT_ID.getId(), request.get(FixTags.ALERT_ID.getId()))
                    .put(FixTags.SUCCESS.getId(), alert != null).put(FixTags.TEXT.getId(), alert != null ? status(alert) : "No such alert"));
            if (alert != null) {
                push(alert, false);
            }
        } else if ("c".equals(subType)) {
            String id = request.get(FixTags.ALERT_ID.getId());
            List<Alert> deleted = new ArrayList<>();
            for (Alert alert : m_alerts.values()) {
                if (("-1".equals(id) || String.valueOf(alert.m_id).equals(id)) && alert.m_account.equals(session.getAccount())) {
                    deleted.add(alert);
                }
            }
            for (Alert alert : deleted) {
                m_alerts.remove(alert.m_id);
            }
            session.send(Fix.replyTo(request).put(FixTags.ALERT_ID.getId(), id).put(FixTags.SUCCESS.getId(), !deleted.isEmpty())
                    .put(FixTags.TEXT.getId(), deleted.isEmpty() ? "No such alert" : "Deleted"));
            for (Session each : m_server.getSessions()) {
                Object account = each.getAttributes().get(SUBSCRIBED);
                if (account != null) {
                    each.send(snapshot(new Fix("t").put(FixTags.SUB_TYPE_TAG.getId(), "l"), (String) account));
                }
            }
        }
    }

    /** A new alert, or the alert of 11 changed; the fields after the 6136 count are its conditions. */
    private void onSave(Session session, Fix request) {
        String name = request.get(FixTags.ALERT_NAME.getId());
        String existing = request.get(FixTags.ORDER_ID.getId());
        Alert alert = existing != null ? m_alerts.get(Long.parseLong(existing)) : new Alert(m_nextId.getAndIncrement());
        if (alert == null || name == null || name.isBlank()) {
            session.send(Fix.replyTo(request).put(FixTags.SUCCESS.getId(), false)
                    .put(FixTags.TEXT.getId(), alert == null ? "No such alert" : "The alert has no name"));
            return;
        }
        alert.m_name = name;
        alert.m_account = request.has(FixTags.ACCOUNT.getId()) ? request.get(FixTags.ACCOUNT.getId()) : session.getAccount();
        alert.m_fields = request;
        alert.m_conditions = conditions(request);
        alert.m_triggered = false;
        m_alerts.put(alert.m_id, alert);
        session.send(Fix.replyTo(request).put(FixTags.ALERT_ID.getId(), alert.m_id).put(FixTags.SUCCESS.getId(), true)
                .put(FixTags.TEXT.getId(), "Saved").put(FixTags.STATUS.getId(), status(alert)));
        push(alert, false);
    }

    /** The conditions in the order sent: each begins at a 6222. */
    private List<Fix> conditions(Fix request) {
        List<Fix> conditions = new ArrayList<>();
        List<List<String>> columns = new ArrayList<>();
        for (int tag : CONDITION_TAGS) {
            columns.add(request.getAll(tag));
        }
        int count = request.getAll(6222).size();
        for (int i = 0; i < count; i++) {
            Fix condition = new Fix("condition");
            for (int t = 0; t < CONDITION_TAGS.length; t++) {
                condition.put(CONDITION_TAGS[t], i < columns.get(t).size() ? columns.get(t).get(i) : null);
            }
            condition.put(20116, describe(condition.get(20113)));
            conditions.add(condition);
        }
        return conditions;
    }

    /** The condition's contract as the app describes it: symbol, exchange (of the conidEx), currency. */
    private String describe(String conidEx) {
        try {
            String[] parts = conidEx.split("@");
            Contract contract = m_server.getState().find(Integer.parseInt(parts[0]));
            return contract == null ? null : contract.getSymbol() + " " + (parts.length > 1 ? parts[1] : contract.getExchange()) + " " + contract.getCurrency();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The account's MTA alert (asked for by the MTA tool id in 20199, mta.AlertHolder): inactive,
     * repeating and without conditions until the app saves it, with its default conditions in 20331
     * (defaults.ConditionsModel's placeholder layout): the contract section holds the account's
     * positions (conidEx and description), on when there are any; a 10% change, a price range and
     * a daily range of +-2% off; the other condition on.
     */
    private Alert mta(String account) {
        long id = m_mtaIds.computeIfAbsent(account, a -> m_nextId.getAndIncrement());
        return m_alerts.computeIfAbsent(id, key -> {
            Alert alert = new Alert(key);
            alert.m_account = account;
            alert.m_name = "MTA";
            alert.m_active = false;
            org.json.JSONArray conids = new org.json.JSONArray();
            org.json.JSONArray descriptions = new org.json.JSONArray();
            for (Positions.Position position : Positions.of(m_server.getState()).list(account)) {
                conids.put(PortfolioJob.conidEx(position.contract));
                descriptions.put(describe(PortfolioJob.conidEx(position.contract)));
            }
            try {
                org.json.JSONObject defaults = new org.json.JSONObject()
                        .put("percent", range(false, 0, 0, 1, 99, 1).put("value", 10))
                        .put("price", range(false, -10000, 10000, -100000, 100000, 500))
                        .put("contract", range(conids.length() > 0, -2, 2, -5, 5, 0.5).put("symbols", conids).put("currencies", descriptions))
                        .put("range", range(false, -2, 2, -5, 5, 0.5))
                        .put("other", new org.json.JSONObject().put("enabled", true));
                // as an alert the app saved: good till cancelled, repeating, its flags off
                alert.m_fields = new Fix("t").put(FixTags.TIF.getId(), "GTC").put(FixTags.REPEATABLE.getId(), true)
                        .put(FixTags.OUTSIDE_RTH.getId(), false).put(FixTags.SEND_MESSAGE_FLAG.getId(), false)
                        .put(FixTags.SHOW_POPUP.getId(), false).put(FixTags.NOT_EDITABLE.getId(), false).put(20331, defaults.toString());
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
            return alert;
        });
    }

    private static org.json.JSONObject range(boolean enabled, double low, double high, double min, double max, double step) throws org.json.JSONException {
        return new org.json.JSONObject().put("enabled", enabled).put("low", low).put("high", high).put("min", min).put("max", max).put("step", step);
    }

    private Alert find(Fix request) {
        String id = request.get(FixTags.ALERT_ID.getId());
        return id == null ? null : m_alerts.get(Long.parseLong(id));
    }

    private static String status(Alert alert) {
        return alert.m_triggered ? "Triggered" : alert.m_active ? "Active" : "Inactive";
    }

    /** The account's alerts, as a snapshot of the list. */
    private Fix snapshot(Fix message, String account) {
        message.put(FixTags.SNAPSHOT.getId(), true);
        for (Alert alert : m_alerts.values()) {
            if (alert.m_account.equals(account)) {
                putRow(message, alert);
            }
        }
        return message;
    }

    private static Fix putRow(Fix message, Alert alert) {
        return message.put(FixTags.ORDER_ID.getId(), alert.m_id).put(FixTags.ALERT_NAME.getId(), alert.m_name)
                .put(FixTags.ACTIVATED.getId(), alert.m_active).put(FixTags.TRIGGERED.getId(), alert.m_triggered);
    }

    private static void copy(Fix from, Fix to, int[] tags) {
        for (int tag : tags) {
            to.put(tag, from.get(tag));
        }
    }

    /** The alert's row, unsolicited, to the sessions of its account. */
    private void push(Alert alert, boolean triggered) {
        for (Session session : m_server.getSessions()) {
            if (alert.m_account.equals(session.getAttributes().get(SUBSCRIBED))) {
                session.send(putRow(new Fix("t").put(FixTags.SUB_TYPE_TAG.getId(), "l"), alert));
            }
        }
        if (triggered) {
            BrokerServer.log("alert " + alert.m_id + " (" + alert.m_name + ") triggered");
            NotificationsJob.notify(m_server, alert.m_account, "Alert " + alert.m_name + " triggered");
        }
    }

    /** Each active alert whose price conditions all hold now is triggered. */
    private void checkTriggers() {
        for (Alert alert : m_alerts.values()) {
            if (!alert.m_active || alert.m_conditions.isEmpty()) {
                continue;
            }
            boolean holds = true;
            for (Fix condition : alert.m_conditions) {
                holds &= holds(condition);
            }
            if (holds) {
                alert.m_triggered = true;
                alert.m_active = "1".equals(alert.m_fields.get(FixTags.REPEATABLE.getId()));
                push(alert, true);
            }
        }
    }

    private boolean holds(Fix condition) {
        try {
            String conidEx = condition.get(20113);
            int conid = Integer.parseInt(conidEx.split("@")[0]);
            double value = Double.parseDouble(condition.get(20621));
            if (!"1".equals(condition.get(6222)) || m_server.getState().find(conid) == null) {
                return false;
            }
            double last = m_server.getState().last(conid);
            return "<=".equals(condition.get(20351)) ? last <= value : last >= value;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
