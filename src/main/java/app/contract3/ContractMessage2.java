/*
 * Base message for one contract group from the server: it has an empty message type and reads each
 * value back from its fields by tag.
 */
package app.contract3;

import app.message.FixMessage;
import app.message.FixToken;
import app.text.tags.FixTags;

import control.Record;

import java.util.List;

public class ContractMessage2 extends FixMessage {

    public ContractMessage2() {
        super("");
    }

    /**
     * Determines whether any token carries the title tag.
     */
    public static boolean hasTradingTag(List<FixToken> tokens) {
        for (int i = 0, sz = tokens.size(); i < sz; i++) {
            if (tokens.get(i).getTag() == FixTags.TITLE.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends every field of the other message, so a tag present in both is then held twice.
     */
    public void mergeFrom(ContractMessage2 to) {
        getAllFields().addAll(to.getAllFields());
    }

    @Deprecated
    public String getLegacyValue() {
        return FixTags.LEGACY_VALUE.getFrom(this);
    }

    public String getWarning() {
        return FixTags.NAME_TAG.getFrom(this);
    }

    public String getName4() {
        return FixTags.SEC_TYPE.getFrom(this);
    }

    /**
     * True when the group has a title but no sec type field.
     */
    public boolean isOptionOnly() {
        return FixTags.TITLE.getFrom(this) != null && FixTags.SEC_TYPE.getFrom(this) == null;
    }

    public String getAccountCode() {
        // Record.forcePaxosLabel replaces whatever account code the message holds.
        return Record.forcePaxosLabel ? "PaXoS" : FixTags.ACCOUNT_CODE.getFrom(this);
    }

    public String getTradingClass() {
        return FixTags.TRADING_CLASS.getFrom(this);
    }

    public int getRound() {
        return FixTags.ROUND.getFrom(this);
    }
}
