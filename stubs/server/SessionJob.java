// A plain stand-in for the broker's server (not the real one): the session's access and its end.
package server;

import app.text.tags.FixTags;

/**
 * The session's access to the account, and the end of a connection, as the app's code sends and
 * reads them.
 * <ul>
 * <li>A session is read-only until the server grants it read-write (AllowedFeatures.isReadOnly).
 * Once LoginJob has answered a login with a user name, the session is granted read-write by an
 * unsolicited "E" (the read-only access messages' type) whose READ_ONLY_ACCESS_STATE (7012) is 0:
 * FixDispatcher hands it to the session's ReadWriteCommand, which switches the app to read-write.
 * The login's logout ("A" with sub type "D") and its second "A" (the token masks only) grant
 * nothing.</li>
 * <li>The app's own "E" (login/ReadWriteMessage: its id, and the state it asks for, 0 for
 * read-write, any other for read-only; Control.sendReadOnlyRequest asks for the placeholder 1) is
 * answered with the state the session has from then on. Before the login it is refused.</li>
 * <li>{@link #closeConnections}: the stand-in going away closes its clients' sockets, which the
 * app sees as a lost connection.</li>
 * </ul>
 */
public final class SessionJob {
    /** The session attribute that holds the read-only access state: 0 read-write, else read-only. */
    static final String ACCESS_STATE = "readOnlyAccessState";

    private SessionJob() {
    }

    public static void register(BrokerServer server) {
        // after LoginJob's, which answers the login
        server.register("A", SessionJob::onLogin);
        server.register("E", SessionJob::onAccessRequest);
    }

    static void onLogin(Session session, Fix request) {
        String user = request.get(FixTags.USERNAME.getId());
        if (!session.isLoggedIn() || user == null || user.trim().isEmpty()
                || "D".equalsIgnoreCase(request.get(FixTags.SUB_TYPE_TAG.getId()))) {
            return;
        }
        setAccessState(session, 0);
        session.send(new Fix("E").put(FixTags.READ_ONLY_ACCESS_STATE.getId(), 0));
    }

    static void onAccessRequest(Session session, Fix request) {
        if (!session.isLoggedIn()) {
            session.send(request.reply().put(FixTags.ERROR_TEXT.getId(), "Not logged in."));
            return;
        }
        String asked = request.get(FixTags.READ_ONLY_ACCESS_STATE.getId());
        int state = asked == null ? 0 : Integer.parseInt(asked.trim());
        setAccessState(session, state);
        session.send(request.reply().put(FixTags.READ_ONLY_ACCESS_STATE.getId(), state));
    }

    /** The session's read-only access state: 0 read-write, any other read-only (before a grant, 1). */
    public static int accessState(Session session) {
        Object state = session.getAttributes().get(ACCESS_STATE);
        return state instanceof Integer ? (Integer) state : 1;
    }

    /** Closes every client's socket, as a server that goes away does. */
    public static void closeConnections(BrokerServer server) {
        for (Session session : server.getSessions()) {
            log(session, "closing the connection of " + session.getUser());
            session.close();
        }
    }

    private static void setAccessState(Session session, int state) {
        session.getAttributes().put(ACCESS_STATE, state);
        log(session, (state == 0 ? "read-write" : "read-only") + " access for " + session.getUser());
    }

    private static void log(Session session, String text) {
        BrokerServer.log("#" + session.getId() + " " + text);
    }
}
