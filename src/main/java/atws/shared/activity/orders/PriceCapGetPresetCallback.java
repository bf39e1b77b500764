package atws.shared.activity.orders;

import app.message.MessageProxy;
import commands.Command;

/**
 * Hands the parsed get_preset reply to its callback; a reply that does not parse is reported as an
 * error.
 */
public class PriceCapGetPresetCallback implements Command {
    public final utils.Callback<PriceCapGetPresetResponse> callback;

    public PriceCapGetPresetCallback(utils.Callback<PriceCapGetPresetResponse> callback) {
        this.callback = callback;
    }

    @Override
    public void onMessage(MessageProxy message) {
        PriceCapGetPresetResponse preset = PriceCapGetPresetResponse.fromResponse(message);
        if (preset != null) {
            callback.onSuccess(preset);
        } else {
            callback.onError("PriceCapGetPresetCallback: no preset in reply " + message);
        }
    }
}
