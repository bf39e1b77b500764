package history;

import app.message.FixFieldMap;
import app.message.MessageProxy;
import app.text.tags.FixTags;

/**
 * One chart message from the server: a reply carries the request id it answers, a tick carries
 * none but has a tick number; the server id names the subscription on the server.
 */
public class AlertData {
    public final MessageProxy message;
    public final String reqId;
    public final String serverId;
    public final Long tickNum;

    public AlertData(MessageProxy message) {
        this.message = message;
        FixFieldMap map = message.getParsedMessage();
        reqId = FixTags.REQUEST_ID.readFrom2(map);
        serverId = FixTags.SERVER_ID.readFrom2(map);
        tickNum = FixTags.TICK_NUM.readBoxed(map);
    }

    public MessageProxy getMessage() {
        return message;
    }

    public String getReqId() {
        return reqId;
    }

    public String getServerId() {
        return serverId;
    }

    public Long getTickNum() {
        return tickNum;
    }
}
