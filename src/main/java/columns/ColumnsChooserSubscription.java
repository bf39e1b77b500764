package columns;

import atws.activity.base.BaseActivity;
import atws.activity.melneno.CexCommand;
import atws.activity.melneno.WebDrivenSubscription;
import atws.shared.activity.base.BaseSubscription;

import melneno.HandshakePayload;
import melneno.WebDrivenCommand;

import org.json.JSONObject;

/**
 * Web-driven subscription of the column chooser: it keeps the layout (id and type) and the security
 * type whose columns are chosen, and talks to the web app through the column command.
 */
public class ColumnsChooserSubscription extends WebDrivenSubscription<BaseActivity> {
    /** No key of the code carries these to the web app yet; they keep what the screen set. */
    private String m_layoutId;
    private String m_layoutType;
    private String m_secType;

    public ColumnsChooserSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    public void setLayout(String layoutId, String layoutType) {
        m_layoutId = layoutId;
        m_layoutType = layoutType;
    }

    public String getLayoutId() {
        return m_layoutId;
    }

    public String getLayoutType() {
        return m_layoutType;
    }

    public void setSecType(String secType) {
        m_secType = secType;
    }

    public String getSecType() {
        return m_secType;
    }

    @Override
    public WebDrivenCommand.Type getCommandType() {
        return WebDrivenCommand.Type.COLUMN;
    }

    /** The plain handshake: the protocol version only. */
    @Override
    public HandshakePayload getHandshakePayload() {
        return new CexCommand(getProtocolVersion(), null, null);
    }

    /** The payload is sent to the page as it is. */
    @Override
    public String formatMessage(JSONObject payload) {
        return payload != null ? payload.toString() : null;
    }

    /**
     * The column chooser's web app file, which the session's download asks for and the web view
     * loads; the code names none, so the name is a placeholder until the server's is known.
     */
    @Override
    public String getWebAppName() {
        return "columns.html";
    }
}
