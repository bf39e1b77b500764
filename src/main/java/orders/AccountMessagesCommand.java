package orders;

import app.message.FixFieldMap;
import app.message.MessageProxy;
import app.text.tags.FixTags;
import request.RequestCallback;
import utils.CommonUtils2;

/**
 * Takes the account messages of an order entry subscription: a reply with an error or warning
 * text goes to onError (with the account it was asked for), any other to onInfo.
 */
public class AccountMessagesCommand extends RequestCallback {
	public final OrderAccountListener m_listener;

	public AccountMessagesCommand( OrderAccountListener listener ) {
		m_listener = listener;
	}

	@Override
	public void onMessage( MessageProxy message ) {
		FixFieldMap fields = message.getParsedMessage();
		String error = FixTags.ERROR_TEXT.readFrom2( fields );
		String error2 = FixTags.WARNING.readFrom2( fields );
		if( CommonUtils2.isNotEmpty( error ) || CommonUtils2.isNotEmpty( error2 ) ) {
			m_listener.onError( error, error2, FixTags.ACCOUNT_ALLOCATION_ID.readFrom2( fields ) );
		} else {
			m_listener.onInfo( FixTags.INFO.readFrom2( fields ) );
		}
	}

	@Override
	public void onError( String error ) {
		m_listener.onError( error, null, null );
	}
}
