package contract;

import app.contract3.PairListener;
import app.message.FixFieldMap;
import app.message.MessageProxy;
import app.text.tags.FixTags;
import commands.Command;
import utils.StringUtils;
import utils.VectorList;

/**
 * Reads the reply to a StrikesMessage: the exchange's strikes (STRIKES) and the strikes of every
 * exchange (ALL_STRIKES), each a ";"-separated list (a placeholder form until the server's is
 * known), or the error text.
 */
public class StrikesCommand implements Command {
	public static final String SEPARATOR = ";";

	private final PairListener m_callback;

	public StrikesCommand( PairListener callback ) {
		m_callback = callback;
	}

	@Override
	public void onMessage( MessageProxy message ) {
		FixFieldMap map = message.getParsedMessage();
		if( FixTags.ERROR_TEXT.hasIn( map ) ) {
			m_callback.onError( FixTags.ERROR_TEXT.readFrom2( map ) );
		} else {
			m_callback.onPair( toList( FixTags.STRIKES.readFrom2( map ) ), toList( FixTags.ALL_STRIKES.readFrom2( map ) ) );
		}
	}

	/** The values of the list text; empty for no text. */
	@SuppressWarnings( "unchecked" )
	public static VectorList toList( String text ) {
		VectorList list = new VectorList();
		if( text != null ) {
			for( String value : StringUtils.split( text, SEPARATOR ) ) {
				if( !value.isEmpty() ) {
					list.add( value );
				}
			}
		}
		return list;
	}
}
