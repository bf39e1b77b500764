package com.connection.connect;

/**
 * The bytes read from the server that wait for the dispatcher. The stream reader adds to it and the
 * dispatcher takes everything at once; both synchronize on the queue itself, and the dispatcher
 * waits on it for data.
 */
public class MessageQueue {
    public byte[] data = new byte[16 * 1024];
    public int length;
    /** The dispatcher is processing what it took last. */
    public boolean busy;
    /** A reader waits (on this queue) until everything queued has been dispatched. */
    public boolean pending;

    /**
     * Appends count bytes of the given buffer and wakes the dispatcher. The array grows as needed,
     * doubling its size.
     */
    public synchronized void addData(byte[] buffer, int count) {
        if (length + count > data.length) {
            byte[] grown = new byte[Math.max(data.length * 2, length + count)];
            System.arraycopy(data, 0, grown, 0, length);
            data = grown;
        }
        System.arraycopy(buffer, 0, data, length, count);
        length += count;
        notifyAll();
    }

    /** Appends the first byte of the buffer. */
    public synchronized void addByte(byte[] buffer) {
        addData(buffer, 1);
    }

    /** The number of bytes queued. */
    public synchronized int available() {
        return length;
    }

    /** The array the queued bytes start at; only the first available() bytes are data. */
    public synchronized byte[] buffer() {
        return data;
    }

    /** Drops the queued bytes once the dispatcher has taken them. */
    public synchronized void reset() {
        length = 0;
    }

    public synchronized boolean isBusy() {
        return busy;
    }

    public synchronized void setBusy(boolean busy) {
        this.busy = busy;
    }

    public synchronized boolean hasPending() {
        return pending;
    }

    public synchronized void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * Waits until data is added or the queue is otherwise notified. Returns false when the waiting
     * thread was interrupted; the interrupt flag is then set again.
     */
    public synchronized boolean awaitData() {
        try {
            wait();
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
