package account;

import app.message.MessageProxy;
import request.RequestCallback;

/**
 * Hands the reply to a default account request (DpAccountRequest) to its processor: the reply
 * itself, or the error text.
 */
public class AccountResponseHandler extends RequestCallback {

	/** Reads the default account from the reply, or learns why the request failed. */
	public interface Processor {
		void onSuccess(MessageProxy reply);

		void onFailure(String error);
	}

	private final Processor m_processor;

	public AccountResponseHandler(Processor processor) {
		m_processor = processor;
	}

	@Override
	public void onResponse(MessageProxy message) {
		m_processor.onSuccess(message);
	}

	@Override
	public void onError(String error) {
		m_processor.onFailure(error);
	}
}
