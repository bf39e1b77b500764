package com.connection.connect;

import app.text.Logger;
import app.threads.ListenedTask;

import com.connection.fix.FixUtils;

import java.util.ArrayDeque;

/**
 * The thread that writes the connection's outgoing messages in the order they were signalled. A
 * flush-and-die request lets it write what is queued and then end; an interrupt ends it at once.
 */
public abstract class MessageWriter extends ListenedTask {
    public final Connection owner;
    public final Logger logger;
    public final ArrayDeque<Message2> messages = new ArrayDeque<>();
    public volatile boolean flushAndDie;

    public MessageWriter(String name, Connection owner, Logger logger) {
        super(name);
        this.owner = owner;
        this.logger = logger;
    }

    /** Called after the message was written. */
    public abstract void handleReply(Message2 message);

    public void debug(String message) {
        if (logger != null) {
            logger.debug(message);
        }
    }

    /** Queues the message and wakes the writer. */
    public void signal(Message2 message) {
        synchronized (messages) {
            messages.addLast(message);
            messages.notifyAll();
        }
    }

    public void flushAndDie() {
        flushAndDie = true;
        synchronized (messages) {
            messages.notifyAll();
        }
    }

    @Override
    protected void doWork() {
        debug("MessageWriter started");
        while (isAlive() && isRunning()) {
            Message2 message;
            synchronized (messages) {
                while (messages.isEmpty()) {
                    if (flushAndDie) {
                        debug("MessageWriter flushed");
                        return;
                    }
                    try {
                        messages.wait();
                    } catch (InterruptedException e) {
                        debug("MessageWriter interrupted");
                        return;
                    }
                }
                message = messages.removeFirst();
            }
            if (write(message)) {
                handleReply(message);
            }
        }
    }

    /**
     * Writes one message through the connection: raw bytes for a message that encodes itself,
     * else its text. The log gets the text as the message allows, and nothing of a sensitive one.
     */
    public boolean write(Message2 message) {
        String text = message instanceof Message2.Encodable ? null : message.encode();
        byte[] data = text == null ? ((Message2.Encodable) message).toBytes() : FixUtils.toLatin1Bytes(text);
        String logText = text == null ? message.toString() : message.sanitizeForLog(text);
        return owner.sendBytes(data, logText, !message.isSensitive());
    }

    /** Tells a connection waiting for the flush that the writer is done. */
    @Override
    protected void onFinish() {
        synchronized (owner) {
            owner.notifyAll();
        }
    }
}
