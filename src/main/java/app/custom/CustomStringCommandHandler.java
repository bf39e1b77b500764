/*
 * Turns an incoming reply into a disclaimer list. onMessage parses the message with
 * DisclaimerCommand.parseResponse and passes the entries, on the calling thread, to the listener
 * given at construction.
 */
package app.custom;

import app.handler.MessageListener;

import app.message.MessageProxy;

import utils.VectorList;

public class CustomStringCommandHandler  implements commands.Command {

	private final DisclaimerListListener handler;
	
	public CustomStringCommandHandler(DisclaimerListListener handler) {
		this.handler = handler;
	}

	@Override
	public void onMessage(MessageProxy messageProxy) {
		VectorList list = DisclaimerCommand.parseResponse(messageProxy);
		handler.onDisclaimerList(list);
	}

	@Override
	public String toString() {
		return new StringBuilder().append("CustomStringCommand[").append(hashCode()).append(", m_processor=").append(handler).append("]").toString();
	}
}
