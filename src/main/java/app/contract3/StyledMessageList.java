/*
 * Parses the JSON carried in a message into an ordered list of name, value and style items for
 * display.
 */
package app.contract3;

import app.message.MessageProxy;
import app.text.tags.FixTags;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Message with customizable appearance, sent by the server. */
public class StyledMessageList {

	public final List<StyledMessage> items;
	
	/**
	 * Expects an object with a "data" array of objects. A missing array, a non-object element or a
	 * malformed string throws JSONException. Items keep the array order.
	 */
	public static StyledMessageList create(MessageProxy msg) throws JSONException {
	
		String jsonString = FixTags.jsonTag.readValue( msg.getParsedMessage() );
		JSONArray array = new JSONObject( jsonString ).getJSONArray("data");
		
		List<StyledMessage> items = new ArrayList<>( array.length() );
		for (int i = 0; i < array.length(); i++) {
			JSONObject jItem = array.getJSONObject(i);
			StyledMessage item = new StyledMessage( jItem );
			items.add(item);
		}
		
		return new StyledMessageList(items);
	}
	
	public StyledMessageList(List<StyledMessage> items) {
		this.items = items;
	}
	
	public List<StyledMessage> getItems() {
		return items;
	}
	
	public static class StyledMessage {
	
		public final String name;
		public final String value;
		public final String style;
		
		/**
		 * "N" is required, and its absence throws JSONException; "V" and "S" are optional and
		 * become null when missing.
		 */
		public StyledMessage(JSONObject jItem) throws JSONException {
			this.name  = jItem.getString("N");
			this.value = jItem.has("V") ? jItem.getString("V"): null;
			this.style = jItem.has("S") ? jItem.getString("S"): null;
		}
		
		public boolean isPlain() {
			return style == null;
		}
		
		/**
		 * Style names are matched exactly and case-sensitively; a null style is plain and matches
		 * none of them.
		 */
		public boolean isBold() {
			return "bold".equals(style);
		}
		
		public boolean isList() {
			return "list".equals(style);
		}
		
		public boolean isWarn() {
		    return "warn".equals(style);
		}
		
		public String getName() {
			return name;
		}
		
		public String getValue() {
			return value;
		}
	}
}
