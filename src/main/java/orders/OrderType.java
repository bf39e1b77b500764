/*
 * Describes an order type as a token plus capability tags parsed from text of the form
 * code/tag,tag: the part before the first slash picks the OrderTypeToken and the comma-separated
 * rest fills tags. Capability checks such as hasOutsideFlag or hasDisplaySize are exact-match
 * lookups in that tag list, while equality looks only at the token.
 */
package orders;

import utils.CommonUtils2;
import app.text.DelimitedTokenizer;

import utils.Predicate2;
import utils.StringList;

public class OrderType {

	public final OrderTypeToken token;
	public final StringList tags = new StringList();
	/** Whether the type takes the secondary (algo) TIF attribute; false until a message carries it. */
	public boolean secondaryAttribute;
	
	public static OrderType fromToken( OrderTypeToken _token) {
		return new OrderType( _token);
	}

	/**
	 * Null, or a token whose code equals the none token's code, counts as default; default types
	 * always report cash quantity support.
	 */
	public static boolean isDefault( final OrderType _orderType) {
		return _orderType == null || CommonUtils2.equalStrings( _orderType.getToken().getCode(), OrderTypeToken.noneToken.getCode() );
	}
	
	public OrderType( OrderTypeToken _token) {
		token = _token;
	}

	public static boolean isOutside( final OrderType _orderType) {
		return _orderType != null && _orderType.hasOutsideFlag();
	}

	public boolean hasCashQuantity() {
		return isDefault( this ) || hasTag( "cqt" );
	}

	public boolean hasDisplaySize() {
		return hasTag( "d" );
	}

	public boolean hasFractionalQuantity() {
		return hasTag( "fqt" );
	}
	
	public boolean hasOutsideFlag() {
		return hasTag( "o" );
	}

	/**
	 * Two types with the same token are equal even when their tags or secondaryAttribute differ.
	 */
	@Override
	public boolean equals(Object obj) {
		if( this == obj )
		  return true;
		if( obj == null || getClass() != obj.getClass() )
		  return false;

		final OrderType _other_OrderType = (OrderType) obj;
		return CommonUtils2.equalObjects( token, _other_OrderType.getToken() );
	}

	public boolean hasSwap() {
		return hasTag( "swap" );	  
	}
	
	public boolean hasAllOrNone() {
		return hasTag( "a" );
	}

	public boolean supportsSecondaryAttribute() {
		return secondaryAttribute;
	}

	public final boolean hasTag( final String _tag) {
		final Predicate2 _pred = new Predicate2() {
			@Override
			public boolean accept(Object _item) {
				return CommonUtils2.equalObjects( _item, _tag);
			}
		};
		return tags.indexOfFiltered( _pred ) >= 0;
	}	  

	/**
	 * Without a slash the whole string is the code and tags stay empty. Example: "ABC/o,d" gives
	 * code "ABC" and tags [o, d], so hasOutsideFlag and hasDisplaySize return true.
	 */
	public OrderType( String _orderType) {
		final int _start = _orderType.indexOf( '/' );
		token = OrderTypeToken.fromCode( _start == -1 ? _orderType : _orderType.substring( 0, _start ) );

		final DelimitedTokenizer _tkn = _start == -1 ? null : new DelimitedTokenizer( _orderType.substring( _start + 1 ), "," );
		if( _tkn != null) {
			while( _tkn.hasMoreTokens() ) {
				tags.add( _tkn.nextToken() );
			}
		}
	}

	public OrderTypeToken getToken() {
		return token;
	}

	public String toString() {
		return "OrderType[" + token.getCode() + "," + tags +  "]";
	}  
}
