package atws.shared.activity.orders;

import app.message.FixMessage;

public abstract class AbstractOrderPanel extends FixMessage {
    public AbstractOrderPanel() {
        super("ap");
    }
}
