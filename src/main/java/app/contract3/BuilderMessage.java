package app.contract3;

import app.message.FixMessage;

public class BuilderMessage extends FixMessage {

    public BuilderMessage() {
        super("h");
    }

    /**
     * The body is written from the builder only when writeBody2 runs, so builder changes made
     * before sending are included.
     */
    public static FixMessage create(final OrderMessageBuilder builder) {
        FixMessage m = new BuilderMessage() {

            @Override public void writeBody2(StringBuffer sb) {
                builder.appendTo(sb);
            }
        };
        m.addNewId();
        return m;
    }
}
