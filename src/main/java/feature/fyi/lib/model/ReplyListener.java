package feature.fyi.lib.model;

import messaging.MessageTypeKey;

/**
 * Callback for the outcome of a request, matched by its request identifier; the token is passed
 * through unchanged.
 */
public interface ReplyListener<T> {

	void onReply(MessageTypeKey type, int requestIdentifier, T token);

	void onReplyError(MessageTypeKey type, int requestIdentifier, String message, T token);

}
