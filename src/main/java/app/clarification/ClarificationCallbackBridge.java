/*
 * Adapts a ClarificationCallback to RequestCallback: an error forwards its token to onFailure, and
 * a response is wrapped in a ClarificationPayload and passed to onSuccess.
 */
package app.clarification;

import app.message.MessageProxy;

import request.RequestCallback;

/**
 * Adapter from clarificationCallback interface to RequestCallback.
 */
public class ClarificationCallbackBridge extends RequestCallback {

    public final ClarificationCallback delegate;

    public ClarificationCallbackBridge(ClarificationCallback clarificationCallback) {
        delegate = clarificationCallback;
    }

    @Override
    public void onError(String token) {
        delegate.onFailure(token);
    }

    @Override
    public void onResponse(MessageProxy message) {
        delegate.onSuccess(new ClarificationPayload(message));
    }
}
