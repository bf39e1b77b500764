/*
 * Tracks which attach-order controls are shown and which order type is attached, and turns that
 * pair into a string of the form STATUS or STATUS@code and back. fromToken builds the pair from a
 * token, toString writes it, and fromString reads that text back.
 */
package orders;

import utils.CommonUtils2;

public class AttachOrderDisplayStatus {

	/**
	 * Each constant fixes two flags: HIDDEN_CONTROLS has both false, DISPLAYED_CONTROLS only the
	 * section flag true, and ATTACHED_ORDER both true.
	 */
	public static enum Status {
		HIDDEN_CONTROLS( false, false), 
		DISPLAYED_CONTROLS( true, false), 
		ATTACHED_ORDER( true, true);
		
		private boolean m_attachOrdersSectionTransformed;
		private boolean m_attachOrderExpanded;
		
		Status( boolean attachOrdersSectionTransformed, boolean attachOrderExpanded) {
			m_attachOrdersSectionTransformed = attachOrdersSectionTransformed;
			m_attachOrderExpanded = attachOrderExpanded;
		}
		
		public boolean attachOrderExpanded() {
			return m_attachOrderExpanded;
		}
		
		public boolean attachOrdersSectionTransformed() {
			return m_attachOrdersSectionTransformed;
		}
	}

	public Status status;
	public OrderTypeToken orderTypeToken;
	
	/**
	 * A null token gives HIDDEN_CONTROLS with a null token, and any other token gives
	 * ATTACHED_ORDER, so DISPLAYED_CONTROLS is never produced here.
	 */
	public static AttachOrderDisplayStatus fromToken( OrderTypeToken orderTypeToken) {
		if (orderTypeToken == null) {
			return new AttachOrderDisplayStatus( Status.HIDDEN_CONTROLS, orderTypeToken);
		}
		
		return new AttachOrderDisplayStatus( Status.ATTACHED_ORDER, orderTypeToken);
	}
	
	/**
	 * Example: "ATTACHED_ORDER@" splits to a single element because String.split drops trailing
	 * empty strings, so the token becomes noneToken. An unknown status name throws
	 * IllegalArgumentException, which is logged and yields null.
	 */
	public static AttachOrderDisplayStatus fromString( String s) {
		try {
			if (s.contains( "@")) {
				String[] split = s.split( "@");
				Status status = Status.valueOf( split[ 0]);
				if (split.length < 2) {
					return new AttachOrderDisplayStatus( status, OrderTypeToken.noneToken);
				}
				return new AttachOrderDisplayStatus( status, OrderTypeToken.fromCode( split[ 1]) );
			}
			return new AttachOrderDisplayStatus( Status.valueOf( s), null);
		} catch (IllegalArgumentException e) {
			CommonUtils2.logErrorMessage( "Could not restore AttachOrderDisplayStatus, invalid data: " + s);
		}
		return null;
	}
	
	public AttachOrderDisplayStatus( Status status, OrderTypeToken orderTypeToken) {
		this.status = status;
		this.orderTypeToken = orderTypeToken;
	}
	
	public Status getStatus() {
		return status;
	}
	
	public void setStatus( Status status) {
		this.status = status;
	}
	
	@Override
	public String toString() {
		return orderTypeToken == null ? status.toString() : status + "@"
				+ orderTypeToken.getCode();
	}
}
