/*
 * Holds the fields that check requests and summaries share: request ID, state, amount, currency
 * and request time in milliseconds, all fixed at construction. The nested TransactionState pairs a
 * state type with an optional server message. Its string constructor maps a code to a
 * TransactionStateType and throws UnknownTransactionStateTypeException for any other text.
 */
package AlvoVik;

public class TransactionData {

	public static class TransactionState {
		
		public static enum TransactionStateType {
			CONFIRMED ("CONFIRMED"),
			PROCESSED ("PROCESSED"),
			PENDING  ("PENDING"),
			AFFIRMED ("AFFIRMED"),
			REJECTED ("REJECTED"),
			CANCELED ("CANCELED"),
			PROCESSING ("PROCESSING");
			
			private final String m_code; 
			private TransactionStateType(String name) {
				m_code = name;
			}
			
			/**
			 * Matching is exact and case-sensitive. PENDING maps to PENDING, but pending or null
			 * throws, and the exception message includes the code.
			 */
			private static TransactionStateType getInstance(String value) throws UnknownTransactionStateTypeException {
				if (CONFIRMED.m_code.equals(value)) {
					return CONFIRMED;
				} 
				else if (PROCESSED.m_code.equals(value)) {
					return PROCESSED;
				}
				else if (PENDING.m_code.equals(value)) {
					return PENDING;
				}
				else if (AFFIRMED.m_code.equals(value)) {
					return AFFIRMED;
				}
				else if (REJECTED.m_code.equals(value)) {
					return REJECTED;
				} 
				else if (CANCELED.m_code.equals(value)) {
					return CANCELED;
				}
				else if (PROCESSING.m_code.equals(value)) {
					return PROCESSING;
				}
				throw new UnknownTransactionStateTypeException(value);
			}

			public static class UnknownTransactionStateTypeException extends Exception
			{ 
				public UnknownTransactionStateTypeException(String code) { 
					super("Unknown Transaction State Type code arrived: "+code); 
				}
			}
		}

		public final TransactionStateType type;
		public final String message;
		
		public TransactionState(TransactionStateType _state,String _message) {
			this.type = _state;
			this.message = _message;
		}
		
		/**
		 * The parsers call this constructor, so an unrecognised state string aborts the whole
		 * parse rather than giving a null state.
		 */
		public TransactionState(String _state,String _message) throws TransactionStateType.UnknownTransactionStateTypeException {
			this(TransactionStateType.getInstance(_state),_message);
		}
		
		public String getMessage() {
			return message;
		}

		public TransactionStateType getType() {
			return type;
		}
		
		/**
		 * Prints only the type's name and leaves out the message.
		 */
		@Override
		public String toString() {
			return type.toString();
		}
	}

	public final TransactionState state;
	/**
	 * The amount is null when the source JSON had no amount key.
	 */
	public final Float amount;
	public final String currency;
	
	/**
	 * In ms
	 */
	public final long requestDate;
	
	public final long requestId;
	
	public TransactionData(long _requestId,TransactionState _state,Float _amount,String _currency,long _requestDate) {
		this.state = _state;		
		this.amount = _amount;
		this.currency = _currency;
		this.requestDate = _requestDate;
		this.requestId = _requestId;
	}
}
