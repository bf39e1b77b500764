/*
 * Writes messages over a given Connection to the push log; debug output and replies are dropped by
 * the empty overrides.
 */
package com.raltara.service;

import com.connection.connect.MessageWriter;
import com.connection.connect.Connection;
import com.connection.connect.Message2;

import app.text.Log2;

public class PushConnection extends MessageWriter {

  public PushConnection(String connectionInfo, Connection socket) {
    super(connectionInfo, socket, Log2.getPushLog());
  }

  @Override
  public void debug(String message) { }

  @Override
  public void handleReply(Message2 msg) { }

}
