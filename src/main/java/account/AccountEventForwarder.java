/*
 * Adapts a RequestCallback to an AccountErrorListener. Error text passes through unchanged, and
 * each message is parsed into an AccountGroupInfo before it is handed on.
 */
package account;

import app.message.MessageProxy;
import request.RequestCallback;

public class AccountEventForwarder extends RequestCallback {
    public final AccountErrorListener handler;

    public AccountEventForwarder(AccountErrorListener handler) {
        this.handler = handler;
    }

    @Override
    public void onError(String msg) {
        handler.onError(msg);
    }

    @Override
    public void onMessage(final MessageProxy msg) {
        handler.onAccountData(new AccountGroupInfo(msg));
    }
}
