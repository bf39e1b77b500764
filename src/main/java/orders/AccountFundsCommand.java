package orders;

import java.util.HashMap;

import app.message.FixFieldMap;
import app.message.MessageProxy;
import app.text.tags.FixTags;
import request.RequestCallback;
import utils.CommonUtils2;
import utils.StringUtils;

/**
 * Takes the account funds updates ("AP" replies of sub-type "A") asked by a BuyingPowerRequest and
 * hands the values (by their tag name, e.g. "BuyingPower") to the listener. A value that the
 * update does not carry is passed as null.
 */
public class AccountFundsCommand extends RequestCallback implements AccountUpdatesProcessor {
	/** Separates the items of the account values field, as the tags of the request are separated. */
	public static final String ITEM_SEPARATOR = ";";
	/** Separates an item's tag name from its value. */
	public static final String VALUE_SEPARATOR = "=";

	public final OrderPlacementListener m_listener;

	public AccountFundsCommand( OrderPlacementListener listener ) {
		m_listener = listener;
	}

	@Override
	public void onMessage( MessageProxy message ) {
		FixFieldMap fields = message.getParsedMessage();
		String error = FixTags.ERROR_TEXT.readFrom2( fields );
		if( CommonUtils2.isNotEmpty( error ) ) {
			m_listener.onError( error );
			return;
		}
		HashMap<String, String> values = new HashMap<>();
		String items = FixTags.ACCOUNT_VALUES.readFrom2( fields );
		if( CommonUtils2.isNotEmpty( items ) ) {
			for( String item : StringUtils.split( items, ITEM_SEPARATOR ) ) {
				int index = item.indexOf( VALUE_SEPARATOR );
				if( index > 0 ) {
					values.put( item.substring( 0, index ), item.substring( index + 1 ) );
				}
			}
		}
		m_listener.onOrderPlaced( values, FixTags.ACCOUNT_CODE.readFrom2( fields ), FixTags.CASH_QTY_ENABLED.readValue( fields ),
				null, FixTags.RAW_VALUE.readFrom2( fields ), null );
	}

	@Override
	public void onError( String error ) {
		m_listener.onError( error );
	}
}
