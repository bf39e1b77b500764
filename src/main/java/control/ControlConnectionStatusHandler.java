package control;

import app.message.FixFieldMap;
import app.message.MessageProxy;
import app.platform.ClientController;
import app.text.tags.FixTags;
import com.connection.connect.ConnectionStatus;
import utils.CommonUtils2;

/**
 * Handles the server's connection-status message ("AF", FixDispatcher): its state and error text
 * go to the login screens' status handling (LoginSubscription.onConnectionStatus). The state's tag
 * is a placeholder until the server's is known; a message without one counts as connected.
 */
public class ControlConnectionStatusHandler implements ConnectionStatus {
    private final int m_state;
    private final String m_errorText;

    public ControlConnectionStatusHandler(int state, String errorText) {
        m_state = state;
        m_errorText = errorText;
    }

    public static void handle(MessageProxy message) {
        FixFieldMap map = message.getParsedMessage();
        Integer state = FixTags.CONNECTION_STATE.readValue(map);
        String errorText = FixTags.ERROR_TEXT.readFrom2(map);
        ControlConnectionStatusHandler status = new ControlConnectionStatusHandler(state != null ? state.intValue() : CONNECTED, errorText);
        ClientController controller = ClientController.getInstance();
        if (controller != null) {
            controller.getLoginSubscription().onConnectionStatus(status);
        } else {
            CommonUtils2.logWarning("ControlConnectionStatusHandler: no client to tell of " + message.getMessage());
        }
    }

    @Override
    public int getState() {
        return m_state;
    }

    @Override
    public boolean isDisconnected() {
        return m_state == DISCONNECTED;
    }

    @Override
    public boolean hasErrorText() {
        return CommonUtils2.isNotEmpty(m_errorText);
    }

    @Override
    public String getErrorText() {
        return m_errorText;
    }
}
