/*
 * Models a FIX-style message as a type string plus an ordered list of tag/value fields. encode
 * passes the type to the inherited build method, and writeBody and writeTrailer override hooks
 * declared above this class. Lookups scan the list and return the first match. replaceField
 * removes the first match and then appends the new field, so a replaced field moves to the end.
 * mergeChanges copies fields from another message, optionally filtered by their secret flag, and
 * records changed values of persistent tags in a change set; ids come from a shared synchronized
 * counter.
 */
package app.message;

import com.connection.connect.Message2;
import com.connection.fix.FixUtils;

import control.MktDataChangeSet;

import app.text.tags.FixTag;
import app.text.tags.FixTags;


import java.util.ArrayList;
import java.util.List;

import utils.AppConfig;
import utils.CommonUtils2;
import utils.PairData;

public class FixMessage extends ErrorReportingBase implements Message2 {
    /**
     * Created empty by isRepeatingTag on first use; FixFieldMap keeps every value of a tag listed
     * here in a list instead of overwriting it.
     */
    public static List<Integer> repeatingTags;
	/**
	 * Incremented before use, so the first id nextId returns is "2".
	 */
	public static int idCounter = 1;
    /**
     * False in debug mode, where formatSummary returns its input unshortened.
     */
    public static boolean verbose = !AppConfig.getInstance().isDebugMode();
    /** Whether messages are logged after decryption too; off, as they may hold secrets. */
    public static boolean LOG_DECRYPTED = false;

    /**
     * -1 marks a timestamp that was never set; the copy constructor carries it over.
     */
    public long timestamp = -1l;

	/** if the server has acknowledged the msg */
	public boolean acknowledged;

	/** if a msg contains trailer */
    public boolean hasTrailer;

	public final String msgType;

    public final List<FixTag> fields = new ArrayList<FixTag>();

	public static boolean isRepeatingTag(int tag){
		if (repeatingTags == null){
			repeatingTags = new ArrayList<Integer>();
		}
		// contains compares boxed Integers by value, so a new Integer still matches a stored one.
		return repeatingTags.contains(new Integer(tag));
	}

	public FixMessage(String msgType) {
		this.msgType = msgType;
	}

	/**
	 * Synchronized so that two concurrent callers never increment and read the same id.
	 */
	public static synchronized String nextId() {
		idCounter += 1;
		return String.valueOf(idCounter);
	}

    public long getTimestamp() {
        return timestamp;
    }

	public String getIdValue() {
		return FixTags.ID_TAG.getFrom(this);
	}

    public FixTag getField(FixTags.FixTagDescription tag) {
        return findField(tag.getId());
    }

    /** The value of the field with this tag, or null when the message has none. */
    public Object getValue(FixTags.FixTagDescription tag) {
        FixTag field = getField(tag);
        return field != null ? field.getValue() : null;
    }

    public void addNewId() {
		addField(FixTags.ID_TAG.create(nextId()));
    }

	/**
	 * Appends even when a field with the same tag is already present; replaceField keeps one per
	 * tag. Returns this for chaining.
	 */
	public FixMessage addField(FixTag fixTag) {
		fields.add(fixTag);
		return this;
	}

    public List<FixTag> getFields(FixTags.FixTagDescription tag) {
        List<FixTag> list = new ArrayList<FixTag>();
        int id = tag.getId();
        for(FixTag fixTag: fields) {
            if(fixTag.getTagNumber() == id) {
                list.add(fixTag);
            }
        }
        return list;
    }

	/**
	 * Skips null entries and returns the first match in insertion order.
	 */
	public final FixTag findField(int tag) {
        for(FixTag fixTag: fields){
	        if(fixTag!=null && fixTag.getTagNumber() == tag)
	            return fixTag;
        }
        return null;
    }

	public String getFieldValue(int tag){
        FixTag t = findField(tag);
		return t != null ? t.getValueString() : null;
	}

	public String getMsgType() {
		return msgType;
	}

	public void setTimestamp(long timestamp){
		this.timestamp = timestamp;
	}

	public void setHasTrailer(boolean hasTrailer) {
		this.hasTrailer = hasTrailer;
	}

    /**
     * Returns an old/new pair only for a persistent tag whose string value changed. For example,
     * old "5" and new "7" give ("5","7"); a non-persistent tag or an equal value gives null. The
     * field is replaced in every case.
     */
    public PairData<Object, Object> replaceField(FixTag fixTag){
	    PairData<Object, Object> old_new = null;
	    if (fixTag.getDefinition().isPersistent()){
		    final String old_value = getFieldValue(fixTag.getTagNumber());
		    final String new_value = fixTag.getValueString();
		    if (!CommonUtils2.equalStrings(old_value, new_value)){
			    old_new = new PairData<Object, Object>(old_value, new_value);
		    }
	    }
	    // removeField drops only the first field with this tag, so any later duplicates stay; the
	    // new field is appended at the end.
	    removeField(fixTag);
        addField(fixTag);
	    return old_new;
    }

    public void mergeFrom(FixMessage fixMessage) {
        mergeChanges(fixMessage, null, null);
    }

    /**
     * A null secret copies every field, TRUE copies only secret fields and FALSE only non-secret
     * ones. A change is recorded only when replaceField reports one and a change set was passed.
     */
    public void mergeChanges(FixMessage fixMessage, Boolean secret, MktDataChangeSet changeSet) {
		for (FixTag fixTag : fixMessage.fields) {
			final boolean bad =
				(secret != null)
					&& (fixTag.getDefinition().isSecret() != secret);

			if (!bad) {
				final PairData<Object, Object> replaced = replaceField(fixTag);
				if (replaced!=null && changeSet != null) {
					changeSet.addChange(
						fixTag.getTagNumber(),
						null,
						replaced.getValOne(),
						replaced.getValTwo());
				}
			}
		}
	}

    /**
     * Returns the index of the removed field, or -1 when no field has this tag.
     */
    public int removeField(FixTag fixTag){
        int index = -1;
        int t = fixTag.getTagNumber();
        for(int i = 0; i < fields.size(); i++){
            FixTag cur = fields.get(i);
	        if(cur!=null && cur.getTagNumber() == t){
		        index = i;
		        break;
            }
        }
		if (index>-1) fields.remove(index);
	    return index;
    }

	@Override public String encode() {
		return build(msgType);
	}

	/** Write message's body */
	@Override public final void writeBody(StringBuffer sb) {

		// A field that fails to append is logged and skipped, so the rest of the body is still
		// written; writeBody2 lets subclasses add text after the fields.
		for(FixTag fixTag: fields){
			try{
				fixTag.appendValue(sb);
			} catch (Exception e){
				CommonUtils2.logErrorWithCause("err: tag [" + fixTag + "] ", e);
			}
		}
		writeBody2(sb);
	}

	public void writeBody2(StringBuffer sb) {}

    /**
	 * Write message's trailer
	 */
	@Override public void writeTrailer(StringBuffer sb) {
		// A checksum is written only when both the trailer flag and needsChecksum are set;
		// here the latter is always false.
		if (hasTrailer){
			if(needsChecksum())
				FixTags.CHECKSUM_TAG.write(sb, false);
		}
	}

	@Override public String toString() {
		// Starts with DC1 and the class name, then reuses writeBody, so the text holds the fields
		// but no trailer.
		StringBuffer buf = new StringBuffer();
		buf.append(FixUtils.DC1);
		buf.append(this.getClass().getName()).append(": ");
		writeBody(buf);
		return buf.toString();
	}

	@Override public boolean isSecure() {
		return false;
	}

	@Override public boolean isPriority() {
		return false;
	}

    public List<FixTag> getAllFields() {return fields;}

    /**
     * The returned message is arbitrary message - NOT a FixMessage. <br>
     */
    public String formatSummary(String originalMessage) {
        // In debug mode the input comes back unchanged. Otherwise the result keeps only the type,
        // then the sender and id when present, then "...".
        if(!verbose) return originalMessage;

        StringBuilder sb = new StringBuilder();
        // Current msg type
        sb.append(35).append("=").append(getMsgType()).append(FixUtils.SOH_STRING);

        FixTags.FixTagDescription tag = FixTags.SENDER_TAG;
        String senderTag = getFieldValue(tag.getId());
        // The sender and id are appended only when CommonUtils2.isNotEmpty returns true for them.
        if(CommonUtils2.isNotEmpty(senderTag)) {
            sb.append(tag.getId()).append("=").append(senderTag).append(FixUtils.SOH_STRING);
        }

		tag = FixTags.ID_TAG;
        String idTag = getFieldValue(tag.getId());
        if(CommonUtils2.isNotEmpty(idTag)) {
            // The id gets no trailing separator because "..." follows it directly.
            sb.append(tag.getId()).append("=").append(idTag);
        }

        return sb.append("...").toString();
    }

	@Override public boolean needsChecksum() {
		return false;
	}

	@Override public String sanitizeForLog(String unescaped) {
		return unescaped;
	}

	@Override public boolean isSensitive(){
		return false;
	}

	@Override public boolean isEncrypted() {
		return true;
	}

	/** Whether the server answers this message: one that carries an id gets the reply that carries it back. */
	public boolean expectsReply() {
		return getIdValue() != null;
	}

	/**
	 * Replies are matched by the id value; a message without an id has no response tag.
	 */
	@Override public String getResponseTag() {
		return expectsReply() ? getIdValue() : null;
	}

	@Override public long getTimeout() {
		return Long.MAX_VALUE;
	}

	@Override public void setAcknowledged(boolean acknowledged) {
		this.acknowledged = acknowledged;
	}

	/**
	 * Copies the type and timestamp and shares the same FixTag objects: the list is new, but its
	 * elements are not. acknowledged and hasTrailer are not copied.
	 */
	public FixMessage(FixMessage fix) {
		this.msgType = fix.getMsgType();
		this.timestamp = fix.timestamp;
		for (FixTag fixTag : fix.fields) {
			addField(fixTag);
		}
	}
}
