// A plain stand-in for the broker's server (not the real one): the notifications (FYI) and bulletins.
package server;

import app.text.tags.FixTags;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The notify messages ("u", their kind in 20552 SUBMSG_TYPE, as app/requests/NotifyProcessor reads
 * them):
 * <ul>
 * <li>a notification of an account ({@link #notify}, e.g. an alert that the stand-in triggered) is
 * kept unread and goes to the account's sessions as "u" M (58 its text: NotificationMessage),
 * then the account's unread count as "u" F (20501 SEQUENCE, 20026 ACTIVE: NotificationHeader),
 * which the app's FYI counter shows;</li>
 * <li>the app's FYI counter request ("u" with 20544 "F", FyiCounterHandler.FyiCounterRequest) is
 * answered with that count;</li>
 * <li>a bulletin ({@link #bulletin}) goes to every session as "u" B (20084 its id, 20551 title,
 * 20607 type, 58 text, 20177 exchanges: app/requests/Bulletin); the app's receipt of a bulletin
 * read ("u" B with 20084, Bulletin.buildMessage) marks it read.</li>
 * </ul>
 */
public final class NotificationsJob {
    private static final Map<BrokerServer, NotificationsJob> JOBS = new ConcurrentHashMap<>();

    private final BrokerServer m_server;
    private final Map<String, List<String>> m_unread = new ConcurrentHashMap<>();
    private final Map<Integer, String> m_bulletins = new ConcurrentHashMap<>();
    private final List<Integer> m_bulletinsRead = new CopyOnWriteArrayList<>();
    private final AtomicInteger m_nextBulletin = new AtomicInteger(1);

    private NotificationsJob(BrokerServer server) {
        m_server = server;
    }

    public static void register(BrokerServer server) {
        NotificationsJob job = new NotificationsJob(server);
        JOBS.put(server, job);
        server.register("u", job::onNotify);
    }

    void onNotify(Session session, Fix request) {
        String kind = request.get(FixTags.SUBMSG_TYPE.getId());
        if ("F".equals(request.get(FixTags.STRING_TAG.getId()))) {
            BrokerServer.log("#" + session.getId() + " FYI counter: " + request);
            session.send(counter(session.getAccount()));
        } else if ("B".equals(kind) && request.has(FixTags.BULLETIN_ID.getId())) {
            BrokerServer.log("#" + session.getId() + " bulletin read: " + request);
            m_bulletinsRead.add(Integer.valueOf(request.get(FixTags.BULLETIN_ID.getId())));
        }
    }

    /** A notification for the account: kept unread and pushed with the account's new count. */
    public static void notify(BrokerServer server, String account, String text) {
        NotificationsJob job = JOBS.get(server);
        job.m_unread.computeIfAbsent(account, key -> new CopyOnWriteArrayList<>()).add(text);
        for (Session session : server.getSessions()) {
            if (account.equals(session.getAccount())) {
                session.send(new Fix("u").put(FixTags.SUBMSG_TYPE.getId(), "M").put(FixTags.TEXT.getId(), text));
                session.send(job.counter(account));
            }
        }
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

    private Fix counter(String account) {
        List<String> unread = account == null ? null : m_unread.get(account);
        int count = unread == null ? 0 : unread.size();
        return new Fix("u").put(FixTags.SUBMSG_TYPE.getId(), "F").put(FixTags.SEQUENCE.getId(), count)
                .put(FixTags.ACTIVE.getId(), count > 0);
    }
}
