package contracts;

import app.message.FixMessage;

/**
 * Asks for the option probabilities; the request carries only its id, and the reply goes to an
 * app.chart.model.ProbabilityHandler.
 */
public class ProbabilityMessage extends FixMessage {
	/** No message type is named for this request in the code; this one is ours. */
	public static final String TYPE = "Probability";

	public ProbabilityMessage() {
		super( TYPE );
	}

	public static ProbabilityMessage create() {
		ProbabilityMessage message = new ProbabilityMessage();
		message.addNewId();
		return message;
	}
}
