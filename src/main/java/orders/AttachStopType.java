/*
 * Lists the stop order types that can be attached to an order, each tied to an order-type token,
 * and looks them up by the token's code or by display text.
 */
package orders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import common.BaseUtils;
import app.locale.LocalizedStrings;

public enum AttachStopType {
	STOP( OrderTypeToken.stopToken), 
	STOP_LIMIT( OrderTypeToken.stopLimitToken), 
	INVALID( OrderTypeToken.noneToken) {
		@Override public String string() {
			return LocalizedStrings.translate( LocalizedStrings.invalid);
		}
	};
	
	
	private final OrderTypeToken m_orderTypeToken;
	
	/**
	 * Returns null for an empty code or when nothing matches; a code matches either the token code
	 * or string(), and the first declared constant that matches wins.
	 */
	public static AttachStopType get( String code) {
		if (BaseUtils.isEmpty( code) ) {
			return null;
		}
		for (AttachStopType v : AttachStopType.values () ) {
			if (v.orderTypeToken().getCode().equals( code) || v.string().equals( code) ) {
				return v;
			}
		}
		return null;
	}
	
	/**
	 * Returns a new mutable list of every constant except INVALID, so callers may change it
	 * freely.
	 */
	public static List<AttachStopType> possibleValues() {
		List<AttachStopType> list = new ArrayList<AttachStopType>( Arrays.asList( values() ) );
		list.remove( AttachStopType.INVALID);
		return list;
	}
	
	public OrderTypeToken orderTypeToken() {
		return m_orderTypeToken;
	}
	
	public String string() {
		return m_orderTypeToken.getLabel();
	}
	
	private AttachStopType( OrderTypeToken orderTypeToken) {
		m_orderTypeToken = orderTypeToken;
	}
}
