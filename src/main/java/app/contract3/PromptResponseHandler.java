/*
 * Routes a prompt response to the chain listener. A message carrying any of symbol, company name,
 * long description or contract type is parsed into a ContractResultList. Otherwise the success
 * flag decides between an error and a log entry.
 */
package app.contract3;

import app.message.MessageProxy;
import app.text.tags.FixTags;
import app.handler.MessageListener;
import utils.CommonUtils2;

public class PromptResponseHandler implements commands.Command {
	
	public final ChainListener listener;


	public PromptResponseHandler( ChainListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onMessage(final MessageProxy msg) 
	{
		String promptSymbol = FixTags.symbolTag.readValue( msg.getParsedMessage() );
		String promptCompanyName = FixTags.companyNameTag.readValue( msg.getParsedMessage() );
		String longDescription = FixTags.longDescriptionTag.readValue( msg.getParsedMessage() );
		String contractType = FixTags.contractTypeTag.readValue( msg.getParsedMessage() );
		
		// Any one present data field is enough, and the success flag is then not checked.
		if ( null == promptSymbol && null == promptCompanyName 
				&& null == longDescription && null == contractType ) {
		    
			// With no data fields, a false success flag reports the text as a failure. A true flag
			// is only logged.
			if (!FixTags.successFlag.readValue( msg.getParsedMessage() ) ) {
				listener.onError( FixTags.textTag.readValue( msg.getParsedMessage() ) );
			} else {
				CommonUtils2.logWarning("Can't recognize response [" + msg + "]");
			}
		} else {
			listener.onResult( ContractResultList.parse( msg ) );
		}
	}
}
