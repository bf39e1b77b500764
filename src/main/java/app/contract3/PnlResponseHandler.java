package app.contract3;

import app.message.MessageProxy;
import app.text.tags.FixTags;
import commands.Command;
import org.json.JSONException;
import utils.CommonUtils2;

public class PnlResponseHandler implements Command {

	public final OptionListener listener;
	
	public PnlResponseHandler(OptionListener listener) {
		this.listener = listener;
	}

	/**
	 * A true success flag leads to the success path: the JSON payload is parsed into a styled
	 * list. Otherwise the text tag is passed as the failure reason.
	 */
	@Override
	public void onMessage(MessageProxy msg) {
		if (FixTags.successFlag.readValue( msg.getParsedMessage() ) ) {
			try {
				StyledMessageList list = StyledMessageList.create(msg);
				listener.onOption(list);
			} catch (JSONException e) {
				CommonUtils2.logErrorWithCause("Pnl computation message process failed: ", e);
				// Malformed JSON is logged and reported as a failure with a null reason.
				listener.onError(null);
			}
		} else {
			listener.onError( FixTags.textTag.readValue( msg.getParsedMessage() ) ); 
		}
	}
}
