package contracts;

import app.contract3.ContractDetails;
import app.contract3.ContractDetailsHandler;
import app.contract3.RecordListener;
import commands.Command;
import utils.Callback;

/**
 * Reads a contract details reply (see ContractDetailsHandler) and hands the details, or the
 * error, to the record listener.
 */
public class DetailsCommand extends ContractDetailsHandler implements Command {

	public DetailsCommand( final RecordListener listener ) {
		super( new Callback<ContractDetails>() {
			@Override
			public void onSuccess( ContractDetails details ) {
				listener.onRecord( details );
			}

			@Override
			public void onError( String error ) {
				listener.onError( error );
			}
		} );
	}
}
