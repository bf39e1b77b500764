/*
 * Drives one logical connection. A connection thread loops through connect attempts: it opens a
 * ConnectionState wrapper, takes its streams, starts a StreamReader, and then waits for
 * authentication under the AuthTimeoutMonitor, disconnecting and retrying with the next parameters
 * on failure. Outgoing traffic goes either through sendMessage, which may encrypt and then queues
 * to a lazily started MessageWriter, or straight to the socket through sendBytes. Teardown through
 * destroy or disconnect interrupts each worker and reports completion by adding bits to a
 * DestroyCallback, whose runnable runs once the required bits are present. Swaps of the listener,
 * streams, writer, reader and wrapper happen under the shared lock.
 */
package com.connection.connect;

import app.fix.EncryptedTextMessage;
import app.fix.SecureErrorMessage;
import app.text.BitFlags;
import app.text.Log2;
import app.text.Logger;
import app.text.PerfTimer;
import app.threads.ListenedTask;
import com.connection.jauthentication.crypt.CipherCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import utils.CommonUtils2;

public abstract class Connection {
    public ConnectionListener listener;
    public final Logger logger;
    /**
     * Guards the swap of the listener, streams, writer, reader and wrapper; streams are closed and
     * threads are interrupted only after leaving it.
     */
    public final Object lock = new Object();
    /**
     * Taken from the static counter at construction, so each instance made in this class loader
     * gets the next number.
     */
    public final long connectionId = nextId ++;
    /**
     * Counts the dispatchers created here; initDispatcher passes the current value and then
     * increments it.
     */
    public long sequence = 0;
    public final MessageQueue messageQueue;
    public MessageWriter messageWriter;
    public InputStream inputStream;
    public OutputStream outputStream;
    public boolean connected;
    public final AuthTimeoutMonitor authMonitor;

    public ConnectionState connectionWrapper;
    public ConnectionThread connectionThread;
    /**
     * Volatile because the connection thread checks it between blocking steps while another thread
     * may call destroy.
     */
    public volatile boolean destroyed;
    public ConnectionParams settings;
    public String host;
    public StreamReader streamReader;
    public volatile boolean dispatcherStarted;
    public MessageDispatcher dispatcher;
    /**
     * Pauses used by waitBeforeAttempt when no reconnect is requested: 1 s for up to three
     * attempts, 5 s after that.
     */
    public static final long shortDelay = TimeUnit.SECONDS.toMillis(1);
    public static final long longDelay = TimeUnit.SECONDS.toMillis(5);

    /**
     * Shared callback handed to every StreamReader; it does nothing.
     */
    public static final Callback noOpCallback = new Callback() {
        @Override
        public void run() {
            // do nothing
        }
    };

    public static final PerfTimer encryptLogger = new PerfTimer("Connection - encrypt: ", false);

    public static long nextId = 0;

    /**
     * createAuthMonitor and newDispatcher are called from here, so subclass overrides run before
     * the subclass's own fields are assigned and must not depend on them. The first dispatcher is
     * built with sequence 0, which then becomes 1.
     */
    public Connection(ConnectionParams settings, Connection oldConnection,
                      Logger parentLogger) {
        this.settings = settings;
        this.logger = parentLogger;
        this.connectionThread = new ConnectionThread();
        this.authMonitor = createAuthMonitor();
        this.messageQueue = new MessageQueue();
        this.dispatcher = initDispatcher(oldConnection);
    }

    public abstract String getAddress();

    public abstract String getPeerName();

    public abstract boolean shouldReconnect();

    public abstract ConnectionState createConnectionWrapper();

    public abstract MessageDispatcher newDispatcher(long connectionId, long sequence,
                                                   MessageQueue messageQueue,
                                                   ConnectionParams settings);

    public abstract MessageWriter createMessageWriter();

    public abstract void onSocketOpened(ConnectionState connectionState);

    public abstract boolean isAuthFinished();

    public abstract void onBackoff(int attemptNumber, ConnectionLogic reconnectState,
                                      long backoff);

    public abstract void onConnecting(ConnectionLogic reconnectState);

    public abstract AuthTimeoutMonitor createAuthMonitor();

    public abstract ConnectionLogic getReconnectState();

    public abstract void writeMessage(Message2 message);

    public abstract boolean isFlushPending();

    public String getLogPrefix() {
        return "CT-";
    }
    public String getReaderLogPrefix() {
        return "SR-";
    }

    /**
     * Receives the listener and settings captured under lock by disconnectInternal, so the notice
     * reaches the listener that was current when the disconnect began.
     */
    private void runDisconnect(ConnectionListener listener,
                               ConnectionParams settings,
                               DisconnectReason reason) {
        finishDisconnect(listener, settings, reason);
    }

    /**
     * The stream is detached under lock and closed outside it, so a concurrent or repeated call
     * sees null and does nothing; close errors are only logged.
     */
    public final void closeInput() {
        InputStream inputStream;

        synchronized (lock) {
            inputStream = this.inputStream;
            this.inputStream = null;
        }

        if(inputStream != null) {
            try {
                inputStream.close();
            }
            catch (Exception e) {
                logger.err("Error closing input stream - " + e, e);
            }
        }
    }

    public final void closeOutput() {
        OutputStream outputStream;

        synchronized (lock) {
            outputStream = this.outputStream;
            this.outputStream = null;
        }

        if(outputStream != null) {
            try {
                outputStream.close();
            }
            catch (Exception e) {
                logger.err("Error closing output stream - " + e, e);
            }
        }
    }

    /**
     * The listener is handed to the dispatcher before the thread starts, so events from the first
     * attempt already have somewhere to go.
     */
    public void startConnection(ConnectionListener listener) {
        synchronized (lock) {
            this.listener = listener;
            this.dispatcher.setConnectionListener(listener);
            this.connectionThread.start();
        }
    }

    public long getConnectionId() {
        return connectionId;
    }


    public ConnectionParams getSettings() {
        return this.settings;
    }

    public ConnectionState getConnectionWrapper() {
        return connectionWrapper;
    }

    /**
     * Reason code 4 is used for secure settings and 5 otherwise.
     */
    public final DisconnectReason createDisconnectReason(String message) {
        return DisconnectReason.create(
                getSettings(), message,
                getSettings().isSecure() ? 4 : 5,
                getAddress());
    }

    /**
     * When a previous connection is given, its dispatcher's state carries over through
     * transferFrom. startDispatcher passes this object, so a replacement takes over from the
     * dispatcher it replaces.
     */
    public final MessageDispatcher initDispatcher(Connection oldConnection) {
        MessageDispatcher newDispatcher = newDispatcher(connectionId, sequence, messageQueue, settings);
        if(oldConnection != null) {
            MessageDispatcher oldDispatcher = oldConnection.dispatcher;
            if(oldDispatcher != null) {
                newDispatcher.transferFrom(oldDispatcher);
            }
        }
        sequence++;
        return newDispatcher;
    }

    /**
     * doWork treats this exception as final: the disconnect that follows is permanent, so no
     * further attempt is made.
     */
    public static class FinishConnectionException extends IOException {
        public final Exception cause;

        public FinishConnectionException(Exception cause) {
            this.cause = cause;
        }

        @Override
        public String getMessage() {
            return "FinishConnectionException: " + cause.getMessage();
        }

        @Override
        public String toString() {
            return "FinishConnectionException: " + cause.toString();
        }
    }

    /**
     * Code 1; it carries the peer name, while the auth-timeout reason carries the address.
     */
    public DisconnectReason createInsufficientCoverageReason() {
        return new DisconnectReason(getSettings(), getPeerName(),
                "Not sufficient coverage",
                1, true, true);
    }

    public final DisconnectReason createAuthTimeoutReason() {
        return new DisconnectReason(getSettings(), getAddress(),
                "Auth not finished in allowed time",
                2, true, true);
    }

    public MessageQueue getMessageQueue() {
        return messageQueue;
    }

    public class ConnectionThread extends ListenedTask {
        /**
         * Reset to false at the start of each attempt and set true when the auth wait ends because
         * isAuthFinished returned true; isWaitingForSecureConnect reads it.
         */
        public volatile boolean authFailed;

        public ConnectionThread() {
            super(getLogPrefix() + Long.toString(getConnectionId()));
        }

        public boolean isAuthFailed() {
            return authFailed;
        }

        /**
         * Each loop pass is one attempt: wait or back off, open the wrapper, connect the streams,
         * start the reader, then wait for authentication. An auth timeout or I/O failure leads to
         * a disconnect and another pass; finished auth, destruction, a stop of the thread or a
         * refusal to reconnect ends the loop.
         */
        @Override
        public void doWork() {
            if(logger.extLogEnabled()) {
                logger.log("Connection thread started");
            }
            ConnectionLogic state = getReconnectState();
            int attempt = 0;

            while (isAlive() && isRunning()) {
                // Evaluated anew on each pass, so conditions can stop the loop between attempts.
                boolean shouldReconnect = shouldReconnect();
                if (shouldReconnect) {
                    state.onConnectionAttempt();
                }

                try {
                    waitBeforeAttempt(state, shouldReconnect);
                } catch (InterruptedException ex) {
                    logger.log("Interruped while sleeping between reconnect attempt", true);
                    // An interrupt ends the loop here only when reconnecting; otherwise the
                    // !shouldReconnect branch below stops the loop anyway.
                    if (shouldReconnect) break;
                }

                // Reconnection is refused: state threads are stopped, and a permanent
                // insufficient-coverage disconnect happens only if the listener is not ready.
                if (!shouldReconnect) {
                    state.stopThreads();
                    DisconnectReason reason = createInsufficientCoverageReason();
                    if(!isListenerReady()) disconnect(reason);
                    break;
                }

                DisconnectReason disconnectReason = null;
                boolean finishConnection = false;
                final String connectionString = settings.toString();

                try {
                    logger.log("Start connect to "+ connectionString, true);
                    final ConnectionState wrapper = getOrCreateConnectionWrapper();
                    // destroy may run on another thread at any time, so it is checked after each
                    // step that can block; breaking here leaves cleanup to destroy.
                    if (destroyed) {
                        if (logger.extLogEnabled()) logger.log("Connection already destroyed (socket not opened)");
                        break;
                    }
                    authFailed = false;
                    state.onReconnectionAttempt();

                    onConnecting(state);
                    wrapper.open();
                    if (destroyed) {
                        if (Log2.isExtLogEnabled())
                            Log2.logInfo("Connection already destroyed (socket opened)");
                        break;
                    }

                    connectWrapper(wrapper, connectionString);

                    if (destroyed) {
                        if (Log2.isExtLogEnabled())
                            Log2.logInfo("Connection already destroyed (connection init)");
                        break;
                    }

                    // Example: the third attempt (attempt 2) of connection 7 with the default
                    // prefix gives "SR-7-2".
                    String streamReaderName = getReaderLogPrefix() + Long.toString(getConnectionId())
                            + "-" + attempt;

                    streamReader = new StreamReader(streamReaderName, Connection.this, inputStream, noOpCallback, logger);
                    streamReader.start();

                    if(logger.extLogEnabled()) logger.log("StreamReader STARTED: " + streamReaderName);

                    onSocketOpened(wrapper);

                    ConnectionListener cl = listener;
                    if (!destroyed && cl != null) {
                        cl.onConnected(getConnectionId(), settings.usesEncryption());
                    }

                    // At this level no fuse is scheduled, so the loop below polls for expiry once
                    // a second.
                    authMonitor.activateConnectionThread();

                    try {
                        while (isAlive() && isRunning() && !authMonitor.isExpired() && !isAuthFinished()) {
                            Thread.sleep(1000);
                        }

                        // Auth done: the thread ends while the reader and socket stay up.
                        if(isAuthFinished()) {
                            authFailed = true;
                            break;
                        }

                        if (destroyed) {
                            if(logger.extLogEnabled()) logger.log("Auth not finished, connection already destroyed");
                            break;
                        }

                        // Reached on expiry, and also when the thread was stopped, which the check
                        // after the try then catches before any disconnect. Deactivating resets
                        // the level to 0, so the next attempt's activateConnectionThread is not
                        // skipped as already active.
                        disconnectReason = createAuthTimeoutReason();
                        authMonitor.deactivate();
                        if (logger.extLogEnabled()) logger.log(disconnectReason.toString());
                    } catch (InterruptedException e) {
                        disconnectReason = createDisconnectReason("ConnectionThread interrupted while waiting auth finish : " + e);
                        if (logger.extLogEnabled()) logger.log(disconnectReason.toString());
                    }
                } catch(InterruptedIOException e) {
                        disconnectReason = createDisconnectReason("Socket timeout: " + connectionString + ": " + e.getMessage());
                        String message = disconnectReason.toString();
                        logger.err(message);
                        logToListener(message);
                } catch(IOException e) {
                    // Only FinishConnectionException makes the following disconnect permanent.
                    finishConnection = e instanceof FinishConnectionException;
                    disconnectReason = createDisconnectReason("Error on connecting to " + "(finishConnection=" + finishConnection + ") " + connectionString + " - " + Log2.describeError(e));
                    String message = disconnectReason.toString();
                    logger.err(message);
                    logToListener(message);
                }

                // A stopped thread exits here, before disconnectInternal, even if a reason was
                // set.
                if (!isAlive() || !isRunning()) {
                    logger.log("connection thread is interrupted - dont try to reconnect anymore", true);
                    break;
                }

                // A non-permanent disconnect runs finishDisconnect right here on this thread,
                // keeping the listener for the next attempt.
                if(disconnectReason != null) disconnectInternal(disconnectReason, finishConnection);

                if (isAlive() && isRunning()) {
                    // Secure settings are reused for every attempt; otherwise the state supplies
                    // the next parameters to try.
                    if(!settings.isSecure()) {
                        settings = state.getNextConnectionParams();
                    }
                    // Clearing the wrapper makes getOrCreateConnectionWrapper build a fresh one on
                    // the next pass.
                    connectionWrapper = null;
                }

                attempt ++;
            }

            if(logger.extLogEnabled()) logger.log("Connection thread finished");
        }

        /**
         * The streams come from the opened wrapper. Setting connected enables sendMessage and
         * sendBytes, and the reader started next consumes inputStream.
         */
        public final void connectWrapper(ConnectionState connection, String connectionString) throws IOException {
            logToListener("ConnectionWrapper OK: " + connection);

            inputStream = connection.getInputStream();
            logToListener("inputStream OK: " + inputStream);

            outputStream = connection.getOutputStream();
            logToListener("outputStream OK: " + outputStream);

            connected = true;
            logger.log("Connected to " + connectionString, true);
        }

        /**
         * Example: no reconnect and 2 attempts → 1000 ms; no reconnect and 5 attempts → 5000 ms;
         * reconnect → the state's delay. A delay of 0 or less skips both onBackoff and the sleep.
         */
        public final void waitBeforeAttempt(ConnectionLogic state, boolean shouldReconnect) throws InterruptedException {
            int attemptCount = state.getAttempts();
            long sleep;
            if (shouldReconnect) {
                sleep = state.getReconnectDelay();
            } else if (attemptCount <= 3) {
                sleep = shortDelay;
            } else {
                sleep = longDelay;
            }

            if (sleep > 0) {
                onBackoff(attemptCount, state, sleep);
                Thread.sleep(sleep);
            }
        }
    }

    public interface Callback {
        void run();
    }

    /**
     * The bits each stand for one part of teardown: 1 connection thread, 2 destroy body, 4 stream
     * reader, 8 dispatcher. The field named timeout holds the mask runOnce waits for; its default
     * 15 covers all four bits.
     */
    public static class DestroyCallback extends BitFlags {
        /**
         * Not cancellable by isCancellable and holds no runnable, so adding bits to it never runs
         * anything.
         */
        public static final DestroyCallback EMPTY_TOKEN = new DestroyCallback(null);

        public Runnable onCancel;
        public long timeout;
        {
            timeout = 15;
        }

        /**
         * disconnectInternal uses mask 1 so its runnable runs as soon as the connection thread
         * reports.
         */
        public DestroyCallback(Runnable onCancel, long timeout) {
            this(onCancel);
            this.timeout = timeout;
        }

        public DestroyCallback(Runnable onCancel) {
            this.onCancel = onCancel;
        }

        public static boolean isCancellable(DestroyCallback token) {
            return token != null && token != EMPTY_TOKEN;
        }

        @Override
        public void add(long mask) {
            super.add(mask);
            runOnce();
        }

        public final void runOnce() {
            Runnable runnable = null;
            synchronized (getLock()) {
                // The runnable is taken only when hasAll reports every bit of the mask as set.
                if (hasAll(timeout)) {
                    runnable = onCancel;
                    if(runnable != null) {
                        // Clearing onCancel under the lock means repeated or concurrent adds run
                        // the runnable at most once; it is run outside the lock.
                        onCancel = null;
                    }
                }
            }
            if(runnable != null) runnable.run();
        }
    }

    /**
     * A repeated call adds all four bits, so a waiting callback completes at once. Otherwise each
     * worker is registered to report its bit, and the finally block adds bit 2 even if a step
     * throws.
     */
    public void destroy(DestroyCallback callback) {
        if(destroyed) {
            Log2.logInfo("Connection already destroyed [" + connectionId + "]. Ignoring duplicate destroy call", true);
            if(callback != null) callback.add(15L);
            return;
        }

        try {
            logger.log("Connection destroyed [" + Long.toString(connectionId) + "]", true);

            destroyed = true;

            interruptConnectionThread(callback);

            interruptStreamReader(callback);

            stopMessageWriter();

            closeInput();

            closeOutput();

            interruptDispatcher(callback);

            authMonitor.cancelFuse();
        } finally {
            if(callback != null) callback.add(2L);
        }
    }

    /**
     * The writer is detached under lock. With a flush pending, it is told to flush and exit, and
     * this thread waits up to 2 s on this object's monitor, returning earlier if notified. Without
     * one, the writer is simply interrupted.
     */
    public final void stopMessageWriter() {
        MessageWriter messageWriter;

        synchronized (lock) {
            messageWriter = this.messageWriter;
            this.messageWriter = null;
        }

        if(messageWriter != null && messageWriter.isAlive()) {
            if (isFlushPending()) { // wait 2 seconds for flushing socket stream
                messageWriter.flushAndDie();
                try {
                    synchronized (this) {
                        this.wait(2000);
                    }
                } catch (InterruptedException e) {
                    logger.log("Wait on flush and die interrupted", true);
                } catch (IllegalMonitorStateException e) {
                    logger.log("Wait on flush: has no lock", true);
                }
            } else {
                messageWriter.interrupt();
            }
        }
    }

    /**
     * Always permanent: the listener is dropped and the connection is marked destroyed.
     */
    public synchronized void disconnect(DisconnectReason disconnectReason) {
        disconnectInternal(disconnectReason, true);
    }

    /**
     * State is captured and changed under lock, so a later call returns early once a permanent
     * disconnect has set destroyed. A permanent disconnect defers the cleanup and listener notice
     * until the connection thread reports bit 1, because that thread may still be using the
     * streams. A non-permanent one runs them at once on the caller.
     */
    public void disconnectInternal(DisconnectReason disconnectReason, boolean permanent) {
        ConnectionListener cl;
        ConnectionParams cp;
        synchronized (lock) {
            if (logger.extLogEnabled()) {
                logger.log("Connection.disconnect [" + Long.toString(connectionId)
                        + "] [" + permanent + "]" + disconnectReason);
            }

            if (destroyed) {
                if (logger.extLogEnabled()) logger.log("Already destroyed");
                return;
            }

            cl = this.listener;
            cp = this.settings;
            if(permanent) this.listener = null;

            this.connected = false;
            this.host = null;

            if(permanent) this.destroyed = true;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                runDisconnect(cl, cp, disconnectReason);
            }
        };

        if(permanent) {
            interruptConnectionThread(new DestroyCallback(runnable, 1L));
            interruptDispatcher(DestroyCallback.EMPTY_TOKEN);
        } else {
            runnable.run();
        }
    }

    /**
     * Ends the connection permanently with reason code 5 and the "PAUSE" text.
     */
    public void pause() {
        disconnect(DisconnectReason.create(getSettings(),
                "PAUSE", 5, getAddress()));
    }

    /**
     * Returns null until startDispatcher has run.
     */
    public MessageDispatcher getActiveDispatcher() {
        return dispatcherStarted ? dispatcher : null;
    }

    /**
     * The reader is stopped before its stream is closed, and the wrapper is closed last. The
     * listener is told only if the reason asks for notice, and missing settings are filled from
     * the snapshot taken at disconnect time.
     */
    public final void finishDisconnect(ConnectionListener listener, ConnectionParams params,
                                  DisconnectReason reason) {
        interruptStreamReader(DestroyCallback.EMPTY_TOKEN);

        stopMessageWriter();

        closeInput();

        closeOutput();

        closeWrapper();
        if (listener != null) {
            if ((reason.shouldNotify())) {
                if(reason.getSettings() == null) {
                    reason.setSettings(params);
                }
                listener.onDisconnected(reason, this);
            }
        }
    }

    public final void closeWrapper() {
        ConnectionState connectionWrapper;

        synchronized (lock) {
            connectionWrapper = this.connectionWrapper;
            this.connectionWrapper = null;
        }

        if(connectionWrapper != null) {
            try {
                connectionWrapper.close();
            }
            catch (Exception e) {
                logger.err("Error closing connection wrapper - " + e, e);
            }
        }
    }

    /**
     * Builds the wrapper lazily outside the lock; the connection thread clears it after each
     * failed attempt.
     */
    public final ConnectionState getOrCreateConnectionWrapper() {
        if(connectionWrapper == null) {
            connectionWrapper = createConnectionWrapper();
        }
        return connectionWrapper;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public boolean isDestroyed() {
        return this.destroyed;
    }


    /**
     * True when the settings are secure and the connection thread has not flagged auth on its
     * current attempt. The thread and settings are read together under lock.
     */
    public boolean isWaitingForSecureConnect() {
        ConnectionThread ct;
        ConnectionParams cp;
        synchronized (lock) {
            ct = this.connectionThread;
            cp = this.settings;
        }

        boolean isAuthFailed = ct != null && ct.isAuthFailed();
        boolean isSecureConnection = cp != null && cp.isSecure();
        return !isAuthFailed && isSecureConnection;
    }

    /**
     * The listener is read once, so the null check and the call use the same reference.
     */
    public final void logToListener(String message) {
        ConnectionListener listener = this.listener;
        if (!this.destroyed && listener != null)
            listener.log(message);
    }

    /**
     * A pending flush gets a reason with code 0. Otherwise the disconnect happens only if the
     * listener is not ready, with code 4 while a secure connect is awaited and 1 otherwise. With a
     * ready listener and no flush pending, nothing happens.
     */
    public void disconnectWithMessage(String messageString) {
        if (isFlushPending())
            disconnect(new DisconnectReason(getSettings(),
                    messageString, "Logout sent in progress",
                    0,
                    false, true));
        else if (!isListenerReady()) {
            int reason = (isWaitingForSecureConnect() ? 4 : 1);
            disconnect(DisconnectReason.create(getSettings(), messageString, reason, getAddress()));
        }
    }

    public void disconnectWithStatus(String statusMessage) {
        // A ready listener keeps the connection, so the status is dropped.
        if (isListenerReady()) return;

        disconnect(DisconnectReason.create(getSettings(),
                statusMessage, 1,
                getPeerName()));
    }

    /**
     * With encryption on, error and encrypted messages are wrapped in their encrypted forms.
     * Without a codec, such messages break the connect instead of being sent in plain text. The
     * checksum is taken over the plain text. One message at a time: the cipher chains each
     * message's IV from the one before, so messages are queued in the order they are encrypted.
     */
    public synchronized void sendMessage(Message2 message) {
        // Messages that are neither errors nor encrypted pass through unchanged even with
        // encryption on.
        if(settings.usesEncryption()) {
            CipherCodec codec = dispatcher.getSecureContext().getEncryptor();
            boolean isError = message.isError();
            boolean isEncrypted = message.isEncrypted();

            if(codec == null && (isEncrypted || isError)) {
                logger.err("sendMessage when Secure Connect isn't ready or in progress, breaking connect.");
                dispatcher.onError();
                return;
            }

            if(isError) {
                String plainText = message.encode();
                String encryptedText = codec.encrypt2(plainText);
                String md5 = message.needsChecksum() ? message.checksum(plainText) : null;
                message = new SecureErrorMessage(encryptedText, md5);
            } else if(isEncrypted) {
                // encryptLogger is static, so its timing is shared by every connection and covers
                // only the encode step.
                if(encryptLogger.enabled) {
                    encryptLogger.start();
                }
                String plainText = message.encode();
                if(encryptLogger.enabled) {
                    encryptLogger.stop();
                }
                if(encryptLogger.enabled) {
                    logger.log(encryptLogger.summary(), true);
                }

                String encryptedText = codec.encrypt2(plainText);
                String md5 = message.needsChecksum() ? message.checksum(plainText) : null;
                message = new EncryptedTextMessage(encryptedText, md5);
            }
        } else if(message.isEncrypted() && settings.hasTextOption()) {
            message.setTextOption(true);
        }

        Message2 messageToWriter = null;
        MessageWriter writerToWake = null;

        synchronized (lock) {
            // The first send on a live connection creates and starts the writer. While
            // disconnected, messages are dropped and only logged.
            if (connected) {
                if (messageWriter == null) {
                    messageWriter = createMessageWriter();
                    messageWriter.start();
                }
                writeMessage(message);

                messageToWriter = message;
                writerToWake = messageWriter;
            } else {
                if (logger.extLogEnabled()) {
                    logger.log("unable to send message: not connected; " + message);
                }
            }
        }

        // The writer is woken after leaving the lock, so the writer thread does not wait on the
        // lock held here.
        if(messageToWriter != null && writerToWake != null) {
            writerToWake.signal(messageToWriter);
        }
    }

    public String getHost() {
        return this.host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * A dispatcher that was started before but is no longer alive or running is replaced, taking
     * over its state through initDispatcher(this). A new or replaced dispatcher is then started
     * only if it is neither alive nor running.
     */
    public void startDispatcher() {
        synchronized (lock) {
            logger.log("Connection ["+ connectionId + "] starting dispatcher", true);

            MessageDispatcher dispatcher = this.dispatcher;

            //throw dead dispatcher
            if (dispatcherStarted
                    && dispatcher != null
                    && (!dispatcher.isAlive()
                    || !dispatcher.isRunning())) {
                dispatcher = initDispatcher(this);
                this.dispatcher = dispatcher;
            }

            dispatcherStarted = true;

            if (!dispatcher.isAlive()
                    && !dispatcher.isRunning()) {
                dispatcher.start();
            }
        }
    }

    /**
     * A cancellable token is registered on the thread for bit 1. With no thread, the bit is added
     * at once so the callback does not wait for it. Only a live thread is interrupted.
     */
    public final void interruptConnectionThread(DestroyCallback token) {
        ConnectionThread thread;
        synchronized (lock) {
            thread = connectionThread;
        }

        if (thread != null) {
            if(DestroyCallback.isCancellable(token))
                thread.setListener(token, 1L);
        }  else {
            if(token != null) token.add(1L);
        }

        if (thread != null && thread.isAlive()) {
            if(logger.extLogEnabled()) logger.log("Interrupting connection thread");
            thread.interrupt();
        }
    }

    /**
     * A dispatcher never started cannot report, so bit 8 is added directly; otherwise the
     * dispatcher gets the token, then is shut down and interrupted.
     */
    public final void interruptDispatcher(DestroyCallback token) {
        MessageDispatcher activeDispatcher = dispatcher;

        if (activeDispatcher == null || !dispatcherStarted) {
            if(token != null) token.add(8L);
        } else {
            activeDispatcher.setListener(token, 8L);
            activeDispatcher.shutdown();
            activeDispatcher.interrupt();
        }
    }

    /**
     * Clearing the field under lock means only one caller interrupts a given reader. A missing
     * reader adds bit 4 directly.
     */
    public final void interruptStreamReader(DestroyCallback token) {
        StreamReader streamReader = null;
        synchronized (lock) {
            streamReader = this.streamReader;
            this.streamReader = null;
        }

        if(streamReader == null) {
            if(token != null) token.add(4L);
        } else {
            if(DestroyCallback.isCancellable(token)) streamReader.setListener(token, 4L);
            if (streamReader.isAlive()) {
                if(logger.extLogEnabled()) logger.log("Started to interrupt StreamReader.");
                streamReader.interrupt();
            }
        }
    }

    public AuthTimeoutMonitor getAuthMonitor() {
        return authMonitor;
    }

    /**
     * Writing and flushing under the lock keeps bytes from concurrent callers from interleaving.
     * Returns true only after a successful flush. A write failure leads to disconnectWithMessage,
     * and a missing stream or connection leads to a permanent disconnect; both happen after the
     * lock is released.
     */
    public boolean sendBytes(byte[] data, String dataString, boolean logToDebug) {
        String errorMessage = null;
        boolean queueOK = false;

        synchronized (lock) {
            queueOK = this.connected && this.outputStream != null;
            if (queueOK) {
                try {
                    outputStream.write(data);

                    outputStream.flush();

                    if(logToDebug) {
                        logger.log(CommonUtils2.verbose ? CommonUtils2.formatFixMessage(dataString) : dataString, true);
                    }
                    return true;
                } catch (Exception e) {
                    errorMessage = Log2.describeError(e);
                    logger.err("unable to send message: " + errorMessage, e);
                }
            }
        }

        if(errorMessage != null) {
            disconnectWithMessage(errorMessage);
        } else if(!queueOK) {
            logger.err("Unable send bytes - not connected (connected=" + connected
                    + ", destroyed=" + destroyed + ")");
            disconnect(DisconnectReason.createSimple(null, "Unable send bytes - not connected"));
        }
        return false;
    }

    /**
     * True only when a listener is set and reports itself ready; many disconnect paths are skipped
     * in that case.
     */
    public boolean isListenerReady() {
        ConnectionListener listener = this.listener;
        return listener != null && listener.isReady();
    }

}
