package app.melneto;

import android.content.res.Resources;

import java.text.NumberFormat;

import app.branezo.LorvaViaMessage;
import app.validation.ErrorText;
import app.validation.ErrorTextFactory;

import atws.app.R;

import lorvavia.core.KeyUtils;

/**
 * The input rules and error texts of the LorvaVia screens: a valid input gets LorvaViaMessage.EMPTY,
 * an invalid one the text to show under its field.
 */
public class LorvaViaPolicy implements ErrorTextFactory {

    private static final int MIN_PIN_LENGTH = 4;

    private final Resources m_resources;

    public LorvaViaPolicy(Resources resources) {
        m_resources = resources;
    }

    @Override
    public ErrorText fromCode(int code) {
        return new LorvaViaMessage(m_resources.getString(code));
    }

    /**
     * The string resource of that name; the name itself when there is none.
     */
    @Override
    public ErrorText fromName(String errorId) {
        int id = m_resources.getIdentifier(errorId, "string", R.class.getPackage().getName());
        return id != 0 ? fromCode(id) : new LorvaViaMessage(errorId);
    }

    @Override
    public ErrorText fromHint(String code) {
        return fromName(code);
    }

    @Override
    public ErrorText fromTitle(String code) {
        return fromName(code);
    }

    @Override
    public ErrorText fromValue(double value) {
        return new LorvaViaMessage(NumberFormat.getInstance().format(value));
    }

    @Override
    public ErrorText fromDetail(String code) {
        return fromName(code);
    }

    @Override
    public ErrorText fromSummary(String code) {
        return fromName(code);
    }

    @Override
    public ErrorText fromAction(String code) {
        return fromName(code);
    }

    @Override
    public ErrorText fromLink(String url) {
        return new LorvaViaMessage(url);
    }

    @Override
    public ErrorText validateUsername(String username) {
        String name = username != null ? username.trim() : "";
        return name.isEmpty() || name.length() > m_resources.getInteger(R.integer.lorvavia_userName_maxLength)
                ? fromCode(R.string.LORVAVIA_INVALID_USERNAME) : LorvaViaMessage.EMPTY;
    }

    @Override
    public ErrorText validatePassword(String password) {
        return password == null || password.isEmpty() ? fromCode(R.string.LORVAVIA_INVALID_PASSWORD) : LorvaViaMessage.EMPTY;
    }

    /**
     * The activation code has the key format xxxx-xxxx-xxxx-xxxx.
     */
    @Override
    public ErrorText validateActivationCode(String activationCode) {
        return KeyUtils.isValidKeyFormat(activationCode) ? LorvaViaMessage.EMPTY : fromCode(R.string.LORVAVIA_INVALID_ACTIVATION_CODE);
    }

    /**
     * The PIN may hold any characters; only its length is checked.
     */
    @Override
    public ErrorText validatePin(String pin) {
        return pin == null || pin.length() < MIN_PIN_LENGTH || pin.length() > m_resources.getInteger(R.integer.lorvavia_pin_maxLength)
                ? fromCode(R.string.LORVAVIA_INVALID_PIN) : LorvaViaMessage.EMPTY;
    }

    /**
     * The second factor response must not be blank.
     */
    @Override
    public ErrorText validateResponse(String response) {
        return response == null || response.trim().isEmpty() ? fromCode(R.string.LORVAVIA_INVALID_RESPONSE) : LorvaViaMessage.EMPTY;
    }

    @Override
    public ErrorText validateAmount(double amount) {
        return amount > 0 && !Double.isInfinite(amount) ? LorvaViaMessage.EMPTY : fromCode(R.string.LORVAVIA_INVALID_AMOUNT);
    }
}
