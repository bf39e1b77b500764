/*
 * Creates ErrorText instances from error codes, names, numeric values, URLs and text keys. It also
 * validates user input such as username, password, activation code, PIN, response and amount, each
 * returning an ErrorText.
 */
package app.validation;

public interface ErrorTextFactory {
    ErrorText fromCode(int code);

    ErrorText fromName(String errorId);

    ErrorText fromHint(String code);

    ErrorText fromTitle(String code);

    ErrorText fromValue(double value);

    ErrorText fromDetail(String code);

    ErrorText fromSummary(String code);

    ErrorText fromAction(String code);

    ErrorText fromLink(String url);

    /**
     * The validators return LorvaViaMessage.EMPTY itself when the input passes.
     */
    ErrorText validateUsername(String username);

    ErrorText validatePassword(String password);

    ErrorText validateActivationCode(String activationCode);

    ErrorText validatePin(String pin);

    ErrorText validateResponse(String response);

    ErrorText validateAmount(double amount);
}
