package com.connection.connect;

import app.fix.SecureLoginMessage;
import app.fix.SecureMessageParser;
import app.fix.SecureSessionHandler;
import app.fix.SessionListener;
import app.text.AuthError;
import app.text.Logger;
import app.threads.ListenedTask;

import com.connection.auth2.MobileAuthParams;
import com.connection.fix.FixUtils;
import com.connection.jauthentication.crypt.CipherCodec;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The thread that takes what the stream reader queued, cuts it into messages and hands each one to
 * the subclass: FIX text, authentication bytes, or the secure handshake, which it runs itself
 * through its secure context and whose outcome it reports through the SessionListener callbacks.
 */
public abstract class MessageDispatcher extends ListenedTask implements SessionListener {
    /** The body of an authentication frame comes after this message type. */
    public static final String AUTH_MESSAGE_TYPE = FixUtils.SOH_STRING + "35=X" + FixUtils.SOH_STRING;

    /** Set while the secure connect is still to be done. */
    public final AtomicBoolean secureConnectFlag = new AtomicBoolean();
    public final MessageQueue queue;
    public final ConnectionParams settings;
    public final Logger logger;
    public final SecureSessionHandler secureContext;
    public final SecureMessageParser secureParser = new SecureMessageParser();
    public final MessageParser messageParser = new MessageParser();
    public volatile ConnectionListener listener;
    /** When a message was last received. */
    public volatile long lastActivityTime;
    public volatile boolean flushAndDie;

    public MessageDispatcher(String name, MessageQueue queue, ConnectionParams settings, String secureTag, Logger logger) {
        super(name);
        this.queue = queue;
        this.settings = settings;
        this.logger = logger;
        this.secureContext = new SecureSessionHandler(this, secureTag, settings, logger);
    }

    /** A text FIX message; encrypted tells that it came decrypted out of a secure one. */
    public abstract void handleFixString(String message, boolean encrypted);

    public abstract void handleAuthMessage(byte[] data, MobileAuthParams.XYZAuthMessageType type);

    /** A frame that is neither FIX nor part of the secure handshake. */
    public abstract void processOutOfBand(byte[] data, int offset, int length);

    /** Takes over the commands and state of the dispatcher that this one replaces. */
    public abstract void transferFrom(MessageDispatcher previous);

    /** The loop of the dispatcher thread: waits for queued data and processes it until stopped. */
    public abstract void dispatchLoop();

    public abstract void onReconnect(String sessionToken);

    /** The login failed or cannot go on; the reason goes to whoever handles the login. */
    public abstract void failLogin(AuthError error);

    /** Drops the connection for the given reason; the base keeps it. */
    public void disconnectWithReason(String reason) {
    }

    @Override
    protected void doWork() {
        dispatchLoop();
    }

    public MessageQueue getQueue() {
        return queue;
    }

    public MessageParser getMessageParser() {
        return messageParser;
    }

    public ConnectionListener getListener() {
        return listener;
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.listener = listener;
    }

    public SecureSessionHandler getSecureContext() {
        return secureContext;
    }

    /** The first message of the secure connect: the client's half of the key exchange. */
    public Message2 secureConnectMessage() {
        return new SecureLoginMessage(secureContext.getCipherContext());
    }

    /** Asks the loop to end once the queue is empty. */
    public void shutdown() {
        flushAndDie = true;
        synchronized (queue) {
            queue.notifyAll();
        }
    }

    public boolean shouldFlushAndDie() {
        return flushAndDie;
    }

    /** Processes the messages parsed so far, in order, and returns how many there were. */
    public int processChunk() {
        int count = 0;
        byte[] frame;
        while ((frame = messageParser.nextFrame()) != null) {
            lastActivityTime = System.currentTimeMillis();
            dispatchFrame(frame);
            count++;
        }
        return count;
    }

    /** FIX frames go to processFixBytes; other frames are the secure handshake while it runs. */
    public void dispatchFrame(byte[] frame) {
        if (MessageParser.isFixFrame(frame, 0)) {
            processFixBytes(frame, 0, frame.length);
        } else if (settings != null && settings.usesEncryption()) {
            secureParser.parse(frame, frame.length, true, secureContext);
        } else {
            processOutOfBand(frame, 0, frame.length);
        }
    }

    /**
     * One FIX frame: an authentication frame (message type X) hands its body on as bytes, any
     * other goes through readData as text.
     */
    public void processFixBytes(byte[] raw, int offset, int length) {
        String text = FixUtils.decodeLatin1(raw, offset, length);
        int auth = text.indexOf(AUTH_MESSAGE_TYPE);
        if (auth >= 0) {
            int start = offset + auth + AUTH_MESSAGE_TYPE.length();
            handleAuthMessage(Arrays.copyOfRange(raw, start, offset + length), MobileAuthParams.XYZAuthMessageType.PLAIN_BYTES);
        } else {
            readData(Arrays.copyOfRange(raw, offset, offset + length), length, false);
        }
    }

    /** The first length bytes are a FIX message; encrypted tells that they were decrypted. */
    public boolean readData(byte[] data, int length, boolean encrypted) {
        handleFixString(FixUtils.decodeLatin1(data, 0, length), encrypted);
        return true;
    }

    /** Takes everything queued for parsing and processes it; returns whether there was any. */
    public boolean writeData(MessageQueue queue) {
        synchronized (queue) {
            int size = queue.available();
            if (size == 0) {
                return false;
            }
            messageParser.parse(queue.buffer(), size);
            queue.reset();
        }
        return processChunk() > 0;
    }

    /**
     * A message with secure data (tag 91, its length in tag 90) is decrypted and dispatched here,
     * and true is returned; without it the caller dispatches the message itself. Data that cannot
     * be decrypted throws SecurityException.
     */
    public boolean shouldDispatchLocally(String secureData, String secureDataLength) {
        if (secureData == null) {
            return false;
        }
        if (secureDataLength != null && !secureDataLength.equals(Integer.toString(secureData.length()))) {
            throw new SecurityException("secure data length " + secureDataLength + " does not match " + secureData.length());
        }
        CipherCodec decryptor = secureContext.getDecryptor();
        if (decryptor == null) {
            throw new SecurityException("secure data received before the secure connect");
        }
        byte[] plain = decryptor.decrypt2(secureData);
        if (plain == null) {
            throw new SecurityException("secure data cannot be decrypted");
        }
        readData(plain, plain.length, true);
        return true;
    }

    /**
     * Cuts the received bytes into frames. A FIX frame is "8=...", "9=" with the body length, the
     * body and, except for authentication frames, the "10=" checksum field; any other frame is a
     * secure handshake frame whose total length is in its 8-byte header. Bytes of an incomplete
     * frame are kept for the next parse.
     */
    public static class MessageParser {
        public final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        public final List<byte[]> frames = new ArrayList<>();

        public synchronized void parse(byte[] data, int length) {
            pending.write(data, 0, length);
            byte[] bytes = pending.toByteArray();
            int pos = 0;
            int end;
            while (pos < bytes.length && (end = frameEnd(bytes, pos)) > 0) {
                frames.add(Arrays.copyOfRange(bytes, pos, end));
                pos = end;
            }
            pending.reset();
            pending.write(bytes, pos, bytes.length - pos);
        }

        /** The oldest parsed frame, removed; null when there is none. */
        public synchronized byte[] nextFrame() {
            return frames.isEmpty() ? null : frames.remove(0);
        }

        public static boolean isFixFrame(byte[] bytes, int pos) {
            return bytes.length - pos >= 2 && bytes[pos] == '8' && bytes[pos + 1] == '=';
        }

        /** Where the frame that starts at pos ends, or -1 while it is incomplete. */
        public static int frameEnd(byte[] bytes, int pos) {
            if (!isFixFrame(bytes, pos)) {
                if (bytes.length - pos < 8) {
                    return -1;
                }
                int total = 8 + ((bytes[pos + 4] & 0xFF) << 24 | (bytes[pos + 5] & 0xFF) << 16 | (bytes[pos + 6] & 0xFF) << 8 | bytes[pos + 7] & 0xFF);
                return bytes.length - pos >= total ? pos + total : -1;
            }
            int lengthField = indexOf(bytes, FixUtils.SOH, pos) + 1;
            if (lengthField <= 0 || bytes.length - lengthField < 2) {
                return -1;
            }
            int bodyStart = indexOf(bytes, FixUtils.SOH, lengthField) + 1;
            if (bodyStart <= 0) {
                return -1;
            }
            int bodyLength = Integer.parseInt(FixUtils.decodeLatin1(bytes, lengthField + 2, bodyStart - lengthField - 3).trim());
            int bodyEnd = bodyStart + bodyLength;
            if (bodyEnd > bytes.length) {
                return -1;
            }
            if (FixUtils.decodeLatin1(bytes, bodyStart, Math.min(bodyLength, AUTH_MESSAGE_TYPE.length() - 1)).equals(AUTH_MESSAGE_TYPE.substring(1))) {
                return bodyEnd;
            }
            int trailerEnd = indexOf(bytes, FixUtils.SOH, bodyEnd) + 1;
            return trailerEnd > 0 ? trailerEnd : -1;
        }

        public static int indexOf(byte[] bytes, char c, int from) {
            for (int i = from; i < bytes.length; i++) {
                if (bytes[i] == c) {
                    return i;
                }
            }
            return -1;
        }
    }
}
