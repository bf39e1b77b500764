package com.connection.connect;

/** Marks a message that the client sends only when asked for, not as part of a subscription. */
public interface OnDemandMessage {
}
