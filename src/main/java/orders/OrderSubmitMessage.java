/*
 * Wraps a FIX message, by default of type "d", that carries an order submission, either built
 * outward from an OrderMessage or OrderRequest2 or rebuilt from an incoming MessageProxy. The
 * proxy constructor copies registered order fields through OrderFields3, then parses the raw text
 * again to append warning keys, texts, codes and JSON link payloads as repeated tags. getWarnings
 * later reads those repeated tags back and pairs them by position into OrderWarning objects keyed
 * by warning key, so the order in which they were appended matters.
 */
package orders;

import static app.text.tags.FixTags.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import control.SubscriptionSet;

import app.message.FixFieldMap;
import app.message.FixMessage;
import app.message.FixParser;
import app.message.MessageProxy;

import org.json.JSONException;
import org.json.JSONObject;

import app.remote.CqeManager;

import app.text.tags.FixTag;
import app.text.tags.FixTags;
import app.text.tags.StringTag;

import utils.CommonUtils2;

import utils.CacheEntry;

public class OrderSubmitMessage extends FixMessage {

	/**
	 * Numeric tag ids used with getListByKey in the proxy constructor; getWarnings declares locals
	 * of the same names that shadow them.
	 */
	public static final Integer valueTag = new Integer( FixTags.WarningText.getId() );
	public static final Integer keyTag = new Integer( FixTags.WarningKey.getId() );

	public OrderSubmitMessage() {
		this("d");
	}

	public OrderSubmitMessage(String msgType) {
		super(msgType);
	}

	/** The request text of this message; a subclass may build its own. Nothing calls it yet. */
	public String buildRequest(String request) {
		return buildDefaultRequest(request);
	}

	/** The request text as given. */
	public final String buildDefaultRequest(String request) {
		return request;
	}
	
	/**
	 * Writes the order into a fresh message through OrderMessage.writeTo; unlike fromRequest it
	 * adds no new id.
	 */
	public static FixMessage fromOrder( final OrderMessage _order) {
		final OrderSubmitMessage _oram = new OrderSubmitMessage();
		_oram.setTimestamp( 30000L );
		_order.writeTo( _oram );
		return _oram;  
	}

	public static FixMessage fromRequest( final OrderRequest2 _or ) {
		final OrderSubmitMessage _oram = new OrderSubmitMessage();
		_oram.setTimestamp( 30000L );
		// The new id is added before the request writes its own fields.
		_oram.addNewId();
		_or.writeToMessage( _oram );
		return _oram;  
	}
	
	
	/**
	 * Holds one warning's text, optional code and optional JSON payload in final fields.
	 */
	public static class OrderWarning {
	  public final String message;
	  public final String code;
	  public final JSONObject json;

	  public OrderWarning( final String message, final String code, final JSONObject _json ) {
	    this.message = message;
      this.code = code;
      this.json = _json;
	  }
	  
	  public JSONObject getJson() { return json; }
	  
	  public String getCode() { return code; }
	  /**
	   * Returns true when the code is not empty.
	   */
	  public boolean hasCode() { return CommonUtils2.isNotEmpty( code ); }
      
	  public String getMessage() { return message; }
	  
  }
	
	/**
	 * Pairs the i-th WarningKey with the i-th WarningText up to the shorter list, skipping pairs
	 * where either value is null, and reads codes and JSON payloads at the same index when those
	 * lists are non-empty. Returns null when either list is empty or no pair survives; a repeated
	 * key keeps only its last warning. Example: keys [k1, k2] and texts [t1] give one entry, k1 to
	 * t1.
	 */
	public Map<String,OrderWarning> getWarnings() {
	  final List<FixTag> keys = getFields( FixTags.WarningKey );
		final List<FixTag> values = getFields( FixTags.WarningText );
		final List<FixTag> codes = getFields( FixTags.WarningCode );
		final List<FixTag> linkMessages = getFields( FixTags.JsonPayload );
		
		if( keys.isEmpty() || values.isEmpty() )
			return null;
		Map<String,OrderWarning> warnings = null;
		for( int i = 0, keysSize = keys.size(), valuesSize = values.size(); i < keysSize && i < valuesSize; i++){
		
			final StringTag keyTag = (StringTag) keys.get( i );
			final StringTag valueTag = (StringTag) values.get( i );
			
			final String key = keyTag.getValue();
			final String value = valueTag.getValue();
			if( key == null || value == null )
				continue;
			
			if( warnings == null )
				warnings = new HashMap<String,OrderWarning>();
			
			final String code = !codes.isEmpty() ? ((StringTag) codes.get(i)).getValue() : null;

			JSONObject jObj = null;
      if ( !linkMessages.isEmpty() ) {
        final String lmStr = ((StringTag) linkMessages.get(i)).getValue();
        // Text that is not valid JSON is logged, and the warning is still stored with a null JSON
        // object.
        try {
          jObj = new JSONObject(lmStr);
        } catch (JSONException e) {
          utils.CommonUtils2.logErrorMessage("OrderSubmitMessage.getWarnings JSON object was not created from string: " + lmStr);
        }
      }

			warnings.put( key, new OrderWarning(value, code, jObj) );
		}

		return warnings;
	}

	public Long getOrderId() {
		return ORDER_ID.getFrom( this );
	}

	public String getAccount() {
		return ACCOUNT.getFrom( this );
	}

	/**
	 * Log text is whatever formatSummary builds for the given suffix.
	 */
	@Override
	public String sanitizeForLog(String suffix) {
		return formatSummary(suffix);
	}
	
	 public boolean isOrderMessage() { return true; }

	/**
	 * Registered fields come from the proxy's parsed map first; the raw message is then parsed
	 * again with FixParser to gather repeated warning tags, which are appended in list order so
	 * getWarnings can pair them by index.
	 */
	public OrderSubmitMessage( final MessageProxy _msgProxy) {
		this();
		OrderFields3.readMessageFields(_msgProxy, this);

		final FixFieldMap fixTags = FixParser.parseToMap( _msgProxy.getMessage() );
		final List<String> warningKeys = fixTags.getListByKey( keyTag );
		final List<String> warningValues = fixTags.getListByKey( valueTag );
		final List<String> warningCodes = fixTags.getList( FixTags.WarningCode.getId() );
		// Link payloads from CqeManager.getLinkKeys are stored as JsonPayload tags, which
		// getWarnings later parses as JSON.
		final List<String> linkMessages = CqeManager.getLinkKeys( fixTags );

		// ACCOUNT is read from the reparsed map regardless of what the registry pass added.
		addField( ACCOUNT.readFrom( fixTags ) );
		
		if ( warningKeys != null) {
			for ( String wKey : warningKeys) {
				addField( FixTags.WarningKey.parseValue( wKey ) );
        // Each warning key is also added to SubscriptionSet as it is read.
        SubscriptionSet.add( wKey );
			}
		}
		
		if ( warningValues != null) {
			for ( String wVal : warningValues) {
			addField( FixTags.WarningText.parseValue( wVal ) );
			}
		}

		if ( warningCodes != null) {
			for ( String wCode : warningCodes) {
			addField( FixTags.WarningCode.parseValue( wCode ) );
			}
		}
		
		if ( linkMessages != null) {
			for ( String linkMessage : linkMessages) {
        addField( FixTags.JsonPayload.parseValue( linkMessage ) );
			}
		}
	}

	public Long getParentOrderId() {
		// The raw PARENT_ORDER_ID value goes through CacheEntry.parseKey to produce the Long.
		return CacheEntry.parseKey( PARENT_ORDER_ID.getFrom( this) );

	}
}
