// A plain stand-in for the broker's server (not the real one): the notifications (FYI) and bulletins.
package server;

import app.text.tags.FixTags;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The notify messages ("u", their kind in 20552 SUBMSG_TYPE, as app/requests/NotifyProcessor reads
 * them):
 * <ul>
 * <li>a notification of an account ({@link #notify}, e.g. an alert that the stand-in triggered) is
 * kept unread and goes to the account's sessions as "u" M (58 its text: NotificationMessage),
 * then the account's unread count (of the topics the user has on) as "u" F (20501 SEQUENCE, 20026
 * ACTIVE: NotificationHeader), which the app's FYI counter shows;</li>
 * <li>the app's FYI counter request ("u" with 20544 "F", FyiCounterHandler.FyiCounterRequest) is
 * answered with that count;</li>
 * <li>a bulletin ({@link #bulletin}) goes to every session as "u" B (20084 its id, 20551 title,
 * 20607 type, 58 text, 20177 exchanges: app/requests/Bulletin); the app's receipt of a bulletin
 * read ("u" B with 20084, Bulletin.buildMessage) marks it read.</li>
 * </ul>
 * The same notifications make the FYI list that the app's FYI engine asks for ("JP": see
 * {@link #onFyi}), and a new one goes to the engine's subscription as a list "N" of it; one marked
 * read there lowers the unread count.
 */
public final class NotificationsJob {
    private static final Map<BrokerServer, NotificationsJob> JOBS = new ConcurrentHashMap<>();
    /** The session attribute: the id of the FYI engine's subscription, under which new notifications go. */
    private static final String FYI_ID = "fyi.id";
    /**
     * The FYI topics: code, name, key (placeholders until the server's are known); the stand-in's
     * notifications are of the first.
     */
    private static final String[][] TOPICS = {{"AL", "Alerts", "alerts"}, {"NW", "News", "news"}};

    private final BrokerServer m_server;
    private final Map<String, List<Note>> m_notes = new ConcurrentHashMap<>();
    /** The topics a user has turned off in the FYI settings (by topic code). */
    private final Map<String, Set<String>> m_topicsOff = new ConcurrentHashMap<>();
    private final AtomicInteger m_nextNote = new AtomicInteger(1);
    private final Map<Integer, String> m_bulletins = new ConcurrentHashMap<>();
    private final List<Integer> m_bulletinsRead = new CopyOnWriteArrayList<>();
    private final AtomicInteger m_nextBulletin = new AtomicInteger(1);

    /** One notification of an account: its id, time (seconds), topic code, text and read flag. */
    private static final class Note {
        final String m_id;
        final long m_time = System.currentTimeMillis() / 1000;
        final String m_topic;
        final String m_text;
        volatile boolean m_read;

        Note(String id, String topic, String text) {
            m_id = id;
            m_topic = topic;
            m_text = text;
        }
    }

    private NotificationsJob(BrokerServer server) {
        m_server = server;
    }

    public static void register(BrokerServer server) {
        NotificationsJob job = new NotificationsJob(server);
        JOBS.put(server, job);
        server.register("u", job::onNotify);
        server.register("JP", job::onFyi);
    }

    void onNotify(Session session, Fix request) {
        String kind = request.get(FixTags.SUBMSG_TYPE.getId());
        if ("F".equals(request.get(FixTags.STRING_TAG.getId()))) {
            BrokerServer.log("#" + session.getId() + " FYI counter: " + request);
            session.send(counter(session.getAccount(), m_topicsOff.getOrDefault(session.getUser(), Set.of())));
        } else if ("B".equals(kind) && request.has(FixTags.BULLETIN_ID.getId())) {
            BrokerServer.log("#" + session.getId() + " bulletin read: " + request);
            m_bulletinsRead.add(Integer.valueOf(request.get(FixTags.BULLETIN_ID.getId())));
        }
    }

    /**
     * The FYI engine's requests ("JP" with the JSON message in 20160 ENCODED_PAYLOAD: "T" its type,
     * "P" its payload, whose "S" is the subtype), answered under the request's id with a JSON
     * message in 20160 (backend/FyiResponseHandler):
     * <ul>
     * <li>"S"/"I" start subscription and "S"/"M" more: a notification list "N" ("E" the account's
     * notifications of the topics the user has on, newest first: "ID" id, "D" time in seconds,
     * "FC"/"FN"/"FD" the topic's code, name and key, "MS" the text, "R" read; "BN" the unread
     * count; "MO" 1 for more);</li>
     * <li>"M" mark read ("ID", "R"): kept, answered "OK", and the account's unread count goes out
     * as "u" F (the FYI counter);</li>
     * <li>"S"/"L" and "S"/"R" the topics ("IT": "TY" code, "L" name, "SL" 1: no disclaimer to
     * read, "EN" on);</li>
     * <li>"S"/"SL" the user's topics on or off ("CF": each "TY" code or "TP" key with "EN"), and
     * the new unread count as "u" F.</li>
     * </ul>
     */
    void onFyi(Session session, Fix request) throws org.json.JSONException {
        if (!request.has(FixTags.ENCODED_PAYLOAD.getId())) {
            return;
        }
        BrokerServer.log("#" + session.getId() + " FYI: " + request);
        org.json.JSONObject message = new org.json.JSONObject(request.get(FixTags.ENCODED_PAYLOAD.getId()));
        org.json.JSONObject payload = message.optJSONObject("P");
        String type = message.optString("T");
        String subType = payload == null ? "" : payload.optString("S");
        String user = session.getUser();
        Set<String> off = m_topicsOff.computeIfAbsent(user, key -> ConcurrentHashMap.newKeySet());
        org.json.JSONObject answer = new org.json.JSONObject().put("T", type).put("V", 1);
        if ("S".equals(type) && "I".equals(subType)) {
            // the engine's subscription: the account's new notifications follow under its id
            session.getAttributes().put(FYI_ID, request.get(Fix.ID));
        }
        if ("S".equals(type) && ("I".equals(subType) || "M".equals(subType))) {
            org.json.JSONObject list = list(notes(session.getAccount()), off, session.getAccount());
            answer.put("T", "N").put("P", "M".equals(subType) ? list.put("MO", 1) : list);
        } else if ("M".equals(type) && payload != null) {
            for (Note note : notes(session.getAccount())) {
                if (note.m_id.equals(payload.optString("ID"))) {
                    note.m_read = payload.optInt("R", 1) == 1;
                }
            }
            answer.put("OK", 1);
        } else if ("S".equals(type) && ("L".equals(subType) || "R".equals(subType))) {
            org.json.JSONArray items = new org.json.JSONArray();
            for (String[] topic : TOPICS) {
                items.put(new org.json.JSONObject().put("TY", topic[0]).put("L", topic[1]).put("SL", 1).put("EN", off.contains(topic[0]) ? 0 : 1));
            }
            answer.put("P", new org.json.JSONObject().put("S", subType).put("IT", items));
        } else {
            org.json.JSONArray items = payload == null ? null : payload.optJSONArray("CF");
            for (int i = 0; "SL".equals(subType) && items != null && i < items.length(); i++) {
                org.json.JSONObject item = items.getJSONObject(i);
                for (String[] topic : TOPICS) {
                    if (topic[0].equals(item.optString("TY")) || topic[2].equals(item.optString("TP"))) {
                        if (item.optInt("EN", 1) == 1) {
                            off.remove(topic[0]);
                        } else {
                            off.add(topic[0]);
                        }
                    }
                }
            }
            answer.put("P", new org.json.JSONObject().put("S", subType)).put("OK", 1);
        }
        session.send(Fix.replyTo(request).put(FixTags.ENCODED_PAYLOAD.getId(), answer.toString()));
        if ("M".equals(type) || "SL".equals(subType)) {
            session.send(counter(session.getAccount(), off));
        }
    }

    /** The notifications of the topics not off, as a list "N"'s payload with the unread count. */
    private org.json.JSONObject list(List<Note> notes, Set<String> off, String account) throws org.json.JSONException {
        org.json.JSONArray events = new org.json.JSONArray();
        for (Note note : notes) {
            if (!off.contains(note.m_topic)) {
                String[] topic = topic(note.m_topic);
                events.put(new org.json.JSONObject().put("ID", note.m_id).put("D", note.m_time).put("FC", topic[0])
                        .put("FN", topic[1]).put("FD", topic[2]).put("MS", note.m_text).put("R", note.m_read ? 1 : 0));
            }
        }
        return new org.json.JSONObject().put("E", events).put("BN", unread(account, off));
    }

    private List<Note> notes(String account) {
        return account == null ? List.of() : m_notes.computeIfAbsent(account, key -> new CopyOnWriteArrayList<>());
    }

    /** The unread notifications of the topics not off. */
    private int unread(String account, Set<String> off) {
        int count = 0;
        for (Note note : notes(account)) {
            count += note.m_read || off.contains(note.m_topic) ? 0 : 1;
        }
        return count;
    }

    private static String[] topic(String code) {
        for (String[] topic : TOPICS) {
            if (topic[0].equals(code)) {
                return topic;
            }
        }
        return TOPICS[0];
    }

    /** A notification for the account: kept unread and pushed with the account's new count. */
    public static void notify(BrokerServer server, String account, String text) {
        NotificationsJob job = JOBS.get(server);
        Note note = new Note("N" + job.m_nextNote.getAndIncrement(), TOPICS[0][0], text);
        job.notes(account).add(0, note);
        for (Session session : server.getSessions()) {
            if (account.equals(session.getAccount())) {
                session.send(new Fix("u").put(FixTags.SUBMSG_TYPE.getId(), "M").put(FixTags.TEXT.getId(), text));
                Set<String> off = job.m_topicsOff.getOrDefault(session.getUser(), Set.of());
                session.send(job.counter(account, off));
                Object fyi = session.getAttributes().get(FYI_ID);
                if (fyi != null && !off.contains(note.m_topic)) {
                    try {
                        String list = new org.json.JSONObject().put("T", "N").put("V", 1).put("P", job.list(List.of(note), off, account)).toString();
                        session.send(new Fix("JP").put(Fix.REQUEST_ID, fyi).put(FixTags.ENCODED_PAYLOAD.getId(), list));
                    } catch (org.json.JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        PushJob.push(server, account, note.m_id, text, job.unread(account, Set.of()));
    }

    /** A bulletin to every session; its id is returned. */
    public static int bulletin(BrokerServer server, String title, String text, boolean popup) {
        NotificationsJob job = JOBS.get(server);
        int id = job.m_nextBulletin.getAndIncrement();
        job.m_bulletins.put(id, text);
        for (Session session : server.getSessions()) {
            session.send(new Fix("u").put(FixTags.SUBMSG_TYPE.getId(), "B").put(FixTags.BULLETIN_ID.getId(), id)
                    .put(FixTags.SUBJECT.getId(), title).put(FixTags.TYPE.getId(), popup ? "POPUP_TEXT" : "TEXT")
                    .put(FixTags.TEXT.getId(), text).put(FixTags.EXCHANGES.getId(), "ALL"));
        }
        return id;
    }

    /** Whether the app has told that the bulletin was read. */
    public static boolean isBulletinRead(BrokerServer server, int id) {
        return JOBS.get(server).m_bulletinsRead.contains(id);
    }

    private Fix counter(String account, Set<String> off) {
        int count = unread(account, off);
        return new Fix("u").put(FixTags.SUBMSG_TYPE.getId(), "F").put(FixTags.SEQUENCE.getId(), count)
                .put(FixTags.ACTIVE.getId(), count > 0);
    }
}
