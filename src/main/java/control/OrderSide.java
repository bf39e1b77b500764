package control;

import app.locale.LocalizedStrings;

/** The side of an order, as the server codes it in one letter. */
public enum OrderSide {
	BUY( 'B', "Buy", LocalizedStrings.buy, LocalizedStrings.bought ),
	SELL( 'S', "Sell", LocalizedStrings.sell, LocalizedStrings.sold ),
	/** The side of order rows lettered 'F'; its name "F" is a placeholder until the server's is known. */
	F_LETTER( 'F', "F", null, null ),
	/** The side of an order shown in two rows, a buy in the first and a sell in the second; its code 'W' is a placeholder until the server's is known. */
	BUY_SELL( 'W', "Buy", LocalizedStrings.buy, LocalizedStrings.bought ),
	NONE( ' ', "", null, null );

	public static final OrderSide BUY_SIDE = BUY;
	public static final OrderSide SELL_SIDE = SELL;
	public static final OrderSide NO_SIDE = NONE;
	public static final OrderSide NEUTRAL = NONE;
	/** The side named on order rows lettered 'F'. */
	public static final OrderSide F_SIDE = F_LETTER;
	/** The side whose orders show a second row. */
	public static final OrderSide TWO_ROW_SIDE = BUY_SELL;
	/** The side named on the second row of a two-row order. */
	public static final OrderSide SECOND_ROW_SIDE = SELL;
	/** The side an order takes when nobody chose one. */
	public static final OrderSide DEFAULT = BUY;

	private final char m_code;
	private final String m_displayName;
	/** The keys of the side's words as order texts show them: the order's (buy) and the fill's (bought). */
	private final String m_firstNameKey;
	private final String m_secondNameKey;
	/** Whether the side carries extended info; false until a message carries it. */
	private boolean m_extendedInfo;
	/** Whether the side's quantity is shown in its alternate form; false until a message carries it. */
	private boolean m_alternateQuantity;

	OrderSide( char code, String displayName, String firstNameKey, String secondNameKey ) {
		m_code = code;
		m_displayName = displayName;
		m_firstNameKey = firstNameKey;
		m_secondNameKey = secondNameKey;
	}

	public String getFirstName() {
		return m_firstNameKey != null ? LocalizedStrings.translate( m_firstNameKey ) : null;
	}

	public String getSecondName() {
		return m_secondNameKey != null ? LocalizedStrings.translate( m_secondNameKey ) : null;
	}

	public char code() {
		return m_code;
	}

	public char getCode() {
		return m_code;
	}

	public String getLabel() {
		return m_displayName;
	}

	public String displayName() {
		return m_displayName;
	}

	public String getDisplayName() {
		return m_displayName;
	}

	/** The place of the side when sides are sorted: its place in the declaration. */
	public int getRank() {
		return ordinal();
	}

	public boolean isBuy() {
		return this == BUY;
	}

	public boolean isBuySide() {
		return this == BUY;
	}

	public boolean isSell() {
		return this == SELL;
	}

	public boolean isValid() {
		return this != NONE;
	}

	public boolean hasExtendedInfo() {
		return m_extendedInfo;
	}

	public boolean isAlternateQuantity() {
		return m_alternateQuantity;
	}

	public OrderSide opposite() {
		return this == BUY ? SELL : this == SELL ? BUY : NONE;
	}

	public static boolean isSpecified( OrderSide side ) {
		return side != null && side.isValid();
	}

	/** The side of the code, either case; NONE for any other code. */
	public static OrderSide fromChar( char code ) {
		char upper = Character.toUpperCase( code );
		for( OrderSide side : values() ) {
			if( side.m_code == upper ) {
				return side;
			}
		}
		return NONE;
	}

	public static OrderSide fromChar( Character code ) {
		return code == null ? NONE : fromChar( code.charValue() );
	}

	public static OrderSide fromCode( char code ) {
		return fromChar( code );
	}

	public static OrderSide fromCode( int code ) {
		return fromChar( (char) code );
	}

	public static OrderSide fromCode( Character code ) {
		return fromChar( code );
	}

	/** The side of the first letter of the text, or of its name ("BUY", "SELL"). */
	public static OrderSide fromCode( String text ) {
		if( text == null || text.trim().isEmpty() ) {
			return NONE;
		}
		for( OrderSide side : values() ) {
			if( side.name().equalsIgnoreCase( text.trim() ) ) {
				return side;
			}
		}
		return fromChar( text.trim().charAt( 0 ) );
	}

	public static OrderSide get( String text ) {
		return fromCode( text );
	}

	public static OrderSide get( char code ) {
		return fromChar( code );
	}

	public static OrderSide fromValue( char code ) {
		return fromChar( code );
	}

	public static OrderSide fromValue( Character code ) {
		return fromChar( code );
	}

	public static OrderSide fromValue( String text ) {
		return fromCode( text );
	}

	public static OrderSide of( Character code ) {
		return fromChar( code );
	}

	public static OrderSide fromLetter( Character letter ) {
		return fromChar( letter );
	}

	public static OrderSide fromLetter( String letter ) {
		return fromCode( letter );
	}
}
