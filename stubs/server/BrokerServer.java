// A plain stand-in for the broker's server (not the real one): it speaks the app's protocol as
// the app's code writes and reads it, from a small in-memory state, so that the app can log in
// and run its jobs without the broker.
package server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Listens on 127.0.0.1, a thread per client (Session), and hands each message the client sends
 * to the handlers registered for its type (35). Start it in a JVM with {@link #start} (port 0 for
 * a free port) or on its own with {@link #main}.
 */
public final class BrokerServer {
    /** The build that the login reply names (SERVER_BUILD_AND_REV). */
    public static final String BUILD = "stand-in 1.0";

    private final ServerSocket m_serverSocket;
    private final State m_state = new State();
    private final Map<String, List<Handler>> m_handlers = new ConcurrentHashMap<>();
    private final List<Session> m_sessions = new CopyOnWriteArrayList<>();
    private final AtomicInteger m_sessionCount = new AtomicInteger();
    private final Thread m_acceptThread;
    private volatile boolean m_running = true;

    private BrokerServer(ServerSocket serverSocket) {
        m_serverSocket = serverSocket;
        // the jobs: one line each
        LoginJob.register(this);
        AlertsJob.register(this);
        NotificationsJob.register(this);
        ChartJob.register(this);
        OrdersJob.register(this);
        TradesJob.register(this);
        PortfolioJob.register(this);
        PartitionsJob.register(this);
        CashRowsJob.register(this);
        CurrencyJob.register(this);
        SessionJob.register(this);
        SettingsJob.register(this);
        ScannerJob.register(this);
        ScannerStorageJob.register(this);
        OptionsJob.register(this);
        QuotesJob.register(this);
        ContractsJob.register(this);
        ContractChooserJob.register(this);
        BondsJob.register(this);
        WatchlistsJob.register(this);
        AuthServiceJob.register(this);
        PartnerAuthJob.register(this);
        PushJob.register(this);
        SecondFactorJob.register(this);
        AccountDetailsJob.register(this);
        AccountSummaryJob.register(this);
        WebAppsJob.register(this);
        AbFeaturesJob.register(this);
        DividendsJob.register(this);
        SsoJob.register(this);
        MostActiveJob.register(this);
        FeedbackJob.register(this);
        ReferralJob.register(this);
        ProbabilityJob.register(this);

        m_acceptThread = new Thread(this::acceptLoop, "stand-in server :" + getPort());
        m_acceptThread.setDaemon(true);
    }

    /** Starts listening on 127.0.0.1 at the port, or at a free one for 0. */
    public static BrokerServer start(int port) {
        CertificateChain.get(); // made now, so that the first secure connect need not wait for it
        try {
            BrokerServer server = new BrokerServer(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
            server.m_acceptThread.start();
            log("listening on " + server.getPort());
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException("cannot listen on port " + port, e);
        }
    }

    /** Runs the stand-in on the port of args[0] until the process is killed. */
    public static void main(String[] args) throws InterruptedException {
        if (args.length != 1) {
            System.err.println("usage: server.BrokerServer <port>");
            System.exit(2);
        }
        // without the app, the app's classes log through the stand-in (before: Android's Log)
        app.text.Log2.setDelegate(new ServerLogger("app: "));
        BrokerServer server = start(Integer.parseInt(args[0]));
        System.out.println("listening on " + server.getPort());
        server.m_acceptThread.join();
    }

    public int getPort() {
        return m_serverSocket.getLocalPort();
    }

    /** The address the stand-in listens at (the farm's host). */
    public InetAddress getAddress() {
        return m_serverSocket.getInetAddress();
    }

    public State getState() {
        return m_state;
    }

    /** The connected clients. */
    public List<Session> getSessions() {
        return new ArrayList<>(m_sessions);
    }

    /** Adds a handler for the messages of this type; handlers of one type run in the order registered. */
    public void register(String messageType, Handler handler) {
        m_handlers.computeIfAbsent(messageType, type -> new CopyOnWriteArrayList<>()).add(handler);
    }

    public void stop() {
        m_running = false;
        try {
            m_serverSocket.close();
        } catch (IOException ignored) {
            // stopping anyway
        }
        for (Session session : m_sessions) {
            session.close();
        }
        log("stopped");
    }

    /** Prints one line of the stand-in's log. */
    public static void log(String text) {
        System.out.println("[stand-in] " + text);
    }

    void dispatch(Session session, Fix request) {
        List<Handler> handlers = request.type() == null ? null : m_handlers.get(request.type());
        if (handlers == null) {
            log("#" + session.getId() + " no handler for " + request.type() + ": ignored");
            return;
        }
        for (Handler handler : handlers) {
            try {
                handler.handle(session, request);
            } catch (Exception e) {
                log("#" + session.getId() + " a handler of " + request.type() + " failed: " + e);
            }
        }
    }

    void remove(Session session) {
        m_sessions.remove(session);
    }

    private void acceptLoop() {
        while (m_running) {
            try {
                Socket socket = m_serverSocket.accept();
                Session session = new Session(this, socket, m_sessionCount.incrementAndGet());
                m_sessions.add(session);
                log("#" + session.getId() + " connected from port " + socket.getPort());
                Thread thread = new Thread(session, "stand-in session #" + session.getId());
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                if (m_running) {
                    log("accept failed: " + e);
                }
            }
        }
    }
}
