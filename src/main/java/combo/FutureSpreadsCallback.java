package combo;

import java.util.List;

import org.json.JSONObject;

import app.json.PortfolioJson;
import app.locale.LocalizedStrings;
import app.message.MessageProxy;
import callback.JsonCallback;
import utils.Callback;

/**
 * Reads the future spreads reply: its expiries, each with its spread contracts and their legs, go to
 * the callback as combo groups.
 */
public class FutureSpreadsCallback extends JsonCallback {
    private final Callback<List<ComboGroup>> m_callback;

    public FutureSpreadsCallback(Callback<List<ComboGroup>> callback) {
        m_callback = callback;
    }

    @Override
    public void onMessage(JSONObject json, MessageProxy message) {
        m_callback.onSuccess(new PortfolioJson.ListSection(1, json).build());
    }

    @Override
    public void onError(String error) {
        m_callback.onError(error);
    }

    /** A closed request is reported to the callback as a timeout. */
    @Override
    public void onClose() {
        m_callback.onError(LocalizedStrings.translate(LocalizedStrings.failedByTimeout));
    }
}
