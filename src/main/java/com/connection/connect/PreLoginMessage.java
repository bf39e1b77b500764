package com.connection.connect;

/**
 * A message that may go out before the login is done: heartbeats, the session request, the secure
 * connect and the authentication bytes. Any other message waits for the login.
 */
public interface PreLoginMessage {
}
