/*
 * Holds one bulletin read from a parsed notify message, which NotifyProcessor builds for
 * sub-message type "B", and turns it back into either an outgoing "u" request carrying its id or a
 * key-value string. The constructor fixes every text field and stamps the local receipt time.
 * encode refills the shared keyValues map on each call, and the is-methods classify the bulletin
 * by its exchanges, text and type.
 */
package app.requests;

import java.util.Date;

import control.Control;
import app.chart.model.CalendarFormat;
import app.keyvalue.KeyValueMap;
import app.keyvalue.StringEncoder;
import app.message.FixFieldMap;
import app.message.FixMessage;
import app.message.MessageProxy;
import app.text.tags.FixTags;
import text.TextUtils;
import utils.CommonUtils2;

public class Bulletin implements StringEncoder {

	public static String popupTextType = "POPUP_TEXT";
	public static String popupHtmlType = "POPUP_HTML";

	public final String title;
	public final String type;
	public final String text;
	public final String exchanges;
	public KeyValueMap keyValues;
	public final Integer id;
	public final Long receiptDate; // ms

	// keys in key-value pairs
	public static final Integer keyTitle = new Integer(1);
	public static final Integer keyType = new Integer(2);
	public static final Integer keyText = new Integer(3);
	public static final Integer keyExchanges = new Integer(4);
	public static final Integer keyId = new Integer(5);
	public static final Integer keyReceipt = new Integer(6);

	public Bulletin(MessageProxy message) {
		FixFieldMap parsedMessage = message.getParsedMessage();
		this.title = FixTags.SUBJECT.readFrom2(parsedMessage);
		this.type = FixTags.TYPE.readFrom2(parsedMessage);
		this.text = FixTags.TEXT.readFrom2(parsedMessage);
		this.exchanges = FixTags.EXCHANGES.readFrom2(parsedMessage);
		// A missing or non-numeric id is logged and stored as null instead of failing the
		// constructor. parseInt(null) also throws NumberFormatException, so a missing tag lands in
		// the catch too. Example: "42" gives 42, while "4x" gives null.
		String sid = FixTags.BULLETIN_ID.readFrom2(parsedMessage);
		Integer id;
		try {
			id = new Integer(Integer.parseInt(sid));
		} catch (Exception e) {
			CommonUtils2.logErrorMessage("Bulletin server ID has wrong type, value='" + sid
					+ "'");
			id = null;
		}
		this.id = id;
		// The receipt time is the local clock at construction, in milliseconds, not a value taken
		// from the message.
		this.receiptDate = new Long(System.currentTimeMillis());
	}

	public static class BulletinMessage extends FixMessage {
		public BulletinMessage() {
			super("u");
		}
	}

	/**
	 * Builds a request whose body carries sub-type "B" and the bulletin's id. String.valueOf
	 * writes the text "null" when id is null.
	 */
	public static BulletinMessage buildMessage(final Bulletin bulletin) {
		BulletinMessage request = new BulletinMessage() {
			@Override
			public void writeBody2(StringBuffer write) {
				FixTags.SUBMSG_TYPE.write(write, "B");
				FixTags.BULLETIN_ID.write(write, String.valueOf(bulletin.getId()));
			}
		};
		request.addNewId();
		return request;
	}

	public static void send(Bulletin bulletin) {
		Control.getInstance().sendMessage(buildMessage(bulletin), null);
	}

	@Override
	public String encode() {
		// The map is created once and cleared on later calls, so each encode reflects only the
		// current fields, and any holder of keyValues sees it refilled in place.
		if (keyValues == null) {
			keyValues = new KeyValueMap(null);
		} else {
			keyValues.clear();
		}

		// Only non-empty strings and non-null numbers are stored. Because the constructor always
		// sets receiptDate, key 6 is always present. Example: title "A" with id 7 yields keys 1, 5
		// and 6.
		if (CommonUtils2.isNotEmpty(this.title)) {
			keyValues.put(keyTitle, title);
		}
		if (CommonUtils2.isNotEmpty(this.type)) {
			keyValues.put(keyType, type);
		}
		if (CommonUtils2.isNotEmpty(this.text)) {
			keyValues.put(keyText, text);
		}
		if (CommonUtils2.isNotEmpty(this.exchanges)) {
			keyValues.put(keyExchanges, exchanges);
		}
		if (id != null) {
			keyValues.put(keyId, id);
		}
		if (receiptDate != null) {
			keyValues.put(keyReceipt, receiptDate);
		}
		return keyValues.encode();
	}

	public String getExchanges() {
		return exchanges;
	}

	public boolean hasInvalidId() {
		return this.id != null && !TextUtils.isPositiveInt(this.id);
	}

	/**
	 * Blank exchanges, or "ALL" in any case with surrounding spaces, means the bulletin is not
	 * exchange-specific; " all " returns false.
	 */
	public boolean isExchangeSpecific() {
		return !CommonUtils2.isEmptyText(exchanges)
				&& !"ALL".equalsIgnoreCase(exchanges.trim());
	}

	/**
	 * Matches "resolution" anywhere in the text regardless of case, but only for exchange-specific
	 * bulletins.
	 */
	public boolean isResolutionNotice() {
		return isExchangeSpecific()
				&& CommonUtils2.isNotEmpty(this.text)
				&& text.toUpperCase().indexOf("RESOLUTION") >= 0;
	}

	public boolean isPopup() {
		return CommonUtils2.equalStrings(type, popupTextType)
				|| CommonUtils2.equalStrings(type, popupHtmlType);
	}

	public Integer getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Bulletin [");
		sb.append(id != null ? "id=" + id + ";" : "");
		sb.append(CommonUtils2.isNotEmpty(title) ? "title=" + title + ";"
				: "");
		sb.append(CommonUtils2.isNotEmpty(type) ? "type=" + type + ";"
				: "");
		sb.append(CommonUtils2.isNotEmpty(text) ? "text=" + text + ";"
				: "");
		sb.append(CommonUtils2.isNotEmpty(exchanges) ? "exchanges=" + exchanges
				+ ";" : "");
		sb.append(receiptDate != null ? "receipt date="
				+ CalendarFormat.yearMonthDay.formatDate(new Date(receiptDate
						.longValue())) + ";" : "");
		sb.append("]");
		return sb.toString();
	}
}
