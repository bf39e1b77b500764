package contracts;

import java.util.List;

import app.contract3.SecType;
import app.message.FixFieldMap;
import app.message.MessageProxy;
import app.text.tags.FixTags;
import commands.Command;

/**
 * Reads the reply to the sec types query (app.contract3.SecTypeRequest): the sec types the user
 * may search, as the ";"-separated codes of SecType.parseList, or the error text.
 */
public class SecTypesCommand implements Command {

	/** Receives the sec types, or the error. */
	public interface Callback {
		void onSecTypes( List<SecType> secTypes );

		void onError( String error );
	}

	private final Callback m_callback;

	public SecTypesCommand( Callback callback ) {
		m_callback = callback;
	}

	@Override
	public void onMessage( MessageProxy message ) {
		FixFieldMap map = message.getParsedMessage();
		if( FixTags.ERROR_TEXT.hasIn( map ) ) {
			m_callback.onError( FixTags.ERROR_TEXT.readFrom2( map ) );
		} else {
			m_callback.onSecTypes( SecType.parseList( FixTags.SEC_TYPE.readFrom2( map ) ) );
		}
	}
}
