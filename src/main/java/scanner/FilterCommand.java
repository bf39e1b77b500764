package scanner;

import app.message.FixFieldMap;
import app.message.MessageProxy;
import app.text.tags.FixTags;
import commands.Command;

/** Reads the reply to a FilterMessage: the filter list, or the error text. */
public class FilterCommand implements Command {
	private final FilterCallback m_callback;

	public FilterCommand( FilterCallback callback ) {
		m_callback = callback;
	}

	@Override
	public void onMessage( MessageProxy message ) {
		FixFieldMap map = message.getParsedMessage();
		if( FixTags.ERROR_TEXT.hasIn( map ) ) {
			m_callback.onError( FixTags.ERROR_TEXT.readFrom2( map ) );
		} else {
			m_callback.onFilters( FixTags.FILTER_LIST.readFrom2( map ) );
		}
	}
}
