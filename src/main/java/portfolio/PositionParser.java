/*
 * Parses one message into positions and partitions, all inside the constructor; results are read
 * through the getters. The body is split into groups by the given tags. A group with the position
 * tag becomes a Position, whose leg tokens become derived children. A group with the partition tag
 * becomes a Partition. Any other group is dropped. It also keeps whether the account-lookup tag
 * was present, the fallback flag, and the message itself.
 */
package portfolio;

import control.Control;
import control.MarketDataManager;
import control.MessageHandler;
import app.message.FixMessage;
import app.message.FixParser;
import app.message.FixToken;
import app.message.MessageProxy;
import app.text.tags.FixTags;
import utils.CommonUtils2;
import utils.VectorList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PositionParser {
    public static final int PARTITION_TAG = FixTags.PARTITION_TAG_DESC.getId();
    public static final int POSITION_TAG = FixTags.POSITION_TAG_DESC.getId();
    public final boolean accountKeyPresent;
    public Boolean fallbackFlag;
    public final MessageProxy message;
    /**
     * Stays null until the first partition is added, so getPartitions returns null for a message
     * with none.
     */
    public List<Partition> partitions;
    public final List<Position> positions = new ArrayList();

    public List<Partition> getPartitions() {
        return this.partitions;
    }

    public List<Position> getPositions() {
        return this.positions;
    }

    public PositionParser(MessageProxy messageProxy, int[] iArr) {
        String message = messageProxy.getMessage();
        VectorList splitGroupsByTags = FixParser.splitGroupsByTags(iArr, message, false);
        // Read from the whole parsed message, not from the groups.
        this.accountKeyPresent = FixTags.ACCOUNT_LOOKUP.readValue(messageProxy.getParsedMessage()) != null;
        MessageHandler messageHandler = Control.getInstance().getMessageHandler();
        int size = splitGroupsByTags.size();
        for (int i = 0; i < size; i++) {
            VectorList vectorList = (VectorList) splitGroupsByTags.get(i);
            // each group is either a position or a partition
            if (containsTag(vectorList, POSITION_TAG)) {
                Position position = new Position();
                fillPosition(vectorList, position);
                this.positions.add(position);
                // Each position's status code is registered with the message handler, but only if
                // one exists.
                if (messageHandler != null) {
                    messageHandler.register(position.getStatusCode());
                }
            } else if (findTagValue(vectorList, PARTITION_TAG) != null) {
                Partition partition = new Partition();
                copyFields(vectorList, partition);
                addPartition(partition);
            }
        }
        this.fallbackFlag = FixTags.FALLBACK_FLAG_PARSER.readValue(messageProxy.getParsedMessage());
        this.message = messageProxy;
    }

    public final void addPartition(Partition partition) {
        if (this.partitions == null) {
            this.partitions = new ArrayList();
        }
        this.partitions.add(partition);
    }

    public static String findTagValue(VectorList vectorList, int i) {
        Iterator<FixToken> it = vectorList.iterator();
        while (it.hasNext()) {
            FixToken next = it.next();
            // The first token with the tag wins; a token whose value is null is treated as absent
            // by containsTag.
            if (next.getTag() == i) {
                return next.getValue();
            }
        }
        return null;
    }

    public static boolean containsTag(VectorList vectorList, int i) {
        return findTagValue(vectorList, i) != null;
    }

    public static void fillPosition(VectorList vectorList, Position position) {
        Iterator<FixToken> it = vectorList.iterator();
        List<FixToken> list = null;
        while (it.hasNext()) {
            FixToken next = it.next();
            int tag = next.getTag();
            FixTags.FixTagDescription fixTagDescription = FixTags.resolveTag(tag);
            if (fixTagDescription != null) {
                // tags with flags 16 form repeating child groups, each opened by the group start tag
                if (16 == fixTagDescription.getFlags()) {
                    if (fixTagDescription == FixTags.GROUP_START_TAG) {
                        if (list != null) {
                            addChildPosition(list, position);
                        }
                        list = new ArrayList();
                        list.add(next);
                    } else if (list != null) {
                        list.add(next);
                    }
                } else if (!FixTags.SUBSCRIBE_TAG.equals(fixTagDescription)) {
                    position.addField(fixTagDescription.parseValue(next.getValue()));
                } else {
                    MarketDataManager.parseAndSubscribe(next.getValue());
                }
            } else {
                // Unknown tags are logged and skipped, and parsing continues with the next token.
                CommonUtils2.logErrorMessage("FixTag for fixId=" + tag + " not found");
            }
        }
        if (list != null) {
            addChildPosition(list, position);
        }
    }

    public static void copyFields(VectorList vectorList, FixMessage fixMessage) {
        Iterator<FixToken> it = vectorList.iterator();
        while (it.hasNext()) {
            FixToken next = it.next();
            int tag = next.getTag();
            FixTags.FixTagDescription fixTagDescription = FixTags.resolveTag(tag);
            if (fixTagDescription != null) {
                fixMessage.addField(fixTagDescription.parseValue(next.getValue()));
            } else {
                CommonUtils2.logErrorMessage("FixTag for fixId=" + tag + " not found");
            }
        }
    }

    public static void addChildPosition(List<FixToken> list, Position position) {
        Position position2 = new Position(position);
        for (FixToken fixToken : list) {
            FixTags.FixTagDescription lookupTag = FixTags.lookupTag(fixToken.getTag());
            // Leg tags that have a base equivalent are stored under that base tag, so a child
            // answers the ordinary getters; other tags are kept as they are.
            FixTags.FixTagDescription fixTagDescription = FixTags.LEG_TO_BASE_TAG.get(lookupTag);
            String value = fixToken.getValue();
            if (fixTagDescription != null) {
                position2.addField(fixTagDescription.parseValue(value));
            } else {
                position2.addField(lookupTag.parseValue(value));
            }
        }
        // The record is resolved before insertion, using the parent's trading code. Children are
        // keyed by conid hash, so a later leg with the same contract replaces an earlier one.
        position2.resolveRecord();
        position.getChildren().put(Integer.valueOf(position2.getConidHash()), position2);
    }

    public Boolean getFallbackFlag() {
        return this.fallbackFlag;
    }

    public MessageProxy getMessage() {
        return this.message;
    }

    public boolean isAccountKeyPresent() {
        return this.accountKeyPresent;
    }
}
