/*
 * Callbacks an authentication flow reports to: start, progress steps, success, errors,
 * cancellation, rejection by the server, clearing and messages to show.
 */
package com.connection.auth2;

import app.text.AuthError;

public interface AuthListener {
    void onStart();
    void onError(AuthError error);
    void clear();
    void onProgress(int uiStepX);
    void onSuccess();
    void onAuthError(AuthenticationProtocol.AuthenticationErrorCode errorCode);
    void onCancel();
    /** The server turned the authentication down. */
    void onRejected();
    void showMessage(String msg);
}
