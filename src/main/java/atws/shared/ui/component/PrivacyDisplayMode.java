/*
 * Defines how a value is shown while privacy mode is on: masked down to its first and last
 * characters, replaced by a fixed run of mask characters, or shown as is. Each constant also tells
 * whether the user may switch privacy off for it and whether clicks pass through, and the masking
 * helpers are shared static code.
 */
package atws.shared.ui.component;

import android.text.TextUtils;

import java.util.Arrays;

import utils.CommonUtils2;

public enum PrivacyDisplayMode {

    MASK {
        public boolean allowSwitchOffPrivacy() {
            return true;
        }

        public CharSequence getFormattedText(CharSequence srcSequence) {
            return formatMaskedValue(srcSequence);
        }
    },
    HIDE {
        public boolean allowSwitchOffPrivacy() {
            return true;
        }

        public CharSequence getFormattedText(CharSequence text) {
            return MASK_STRING;
        }
    },
    NORMAL {
        public boolean allowSwitchOffPrivacy() {
            return false;
        }

        // NORMAL never masks; it only converts the text to a String.
        public CharSequence getFormattedText(CharSequence srcSequence) {
            return CommonUtils2.nullToEmpty(srcSequence).toString();
        }
    },

    //
    // Like MASK, but privacy can't be switched off
    //
    MASK_NONE_CLICK {
        public boolean allowSwitchOffPrivacy() {
            return false;
        }

        public CharSequence getFormattedText(CharSequence srcSequence) {
            return formatMaskedValue(srcSequence);
        }
    },

    //
    // Modes that pass click events through
    //
    HIDE_PASSTHROW_CLICK {
        public boolean allowSwitchOffPrivacy() {
            return true;
        }

        public CharSequence getFormattedText(CharSequence text) {
            return MASK_STRING;
        }

        // Only the two PASSTHROW constants override this; every other mode keeps the false
        // default.
        @Override
        public boolean passThrowClickEvent() {
            return true;
        }
    },

    MASK_PASSTHROW_CLICK {
        public boolean allowSwitchOffPrivacy() {
            return true;
        }

        public CharSequence getFormattedText(CharSequence srcSequence) {
            return formatMaskedValue(srcSequence);
        }

        @Override
        public boolean passThrowClickEvent() {
            return true;
        }
    };

    public static final char MASK_CHARACTER = '*';
    /**
     * Always three mask characters, so HIDE output has a fixed length that hides how long the
     * value is.
     */
    private static final String MASK_STRING = fillByMaskCharacter( 3 );
    private static final int MIN_CHARS_WHEN_MASK = 5;

    private static String fillByMaskCharacter( int length )
    {
        char[] carray = new char[length];
        Arrays.fill( carray, MASK_CHARACTER );
        return new String( carray );
    }

    /**
     * Masked output always has MIN_CHARS_WHEN_MASK characters: "12345" gives "1***5", "abc" gives
     * "a***c" and "x" gives "x****". Empty or null input is returned unchanged.
     */
    private static CharSequence formatMaskedValue( CharSequence srcString )
    {
        if( TextUtils.isEmpty( srcString ) ) {
            return srcString;
        }

        String string = srcString.toString();

        if( string.length() >= MIN_CHARS_WHEN_MASK ) {
            return string.charAt( 0 ) + MASK_STRING + string.charAt( string.length() - 1 );
        }

        // Short values keep a last character only when there is one besides the first, and the gap
        // is padded so the result still reaches five characters.
        boolean twoOrMoreChars = string.length() > 1;

        return srcString.charAt( 0 ) +
                fillByMaskCharacter( MIN_CHARS_WHEN_MASK - ( twoOrMoreChars ? 2 : 1 ) ) +
                ( twoOrMoreChars ? string.charAt(string.length() - 1) : "" );
    }

    abstract public CharSequence getFormattedText( CharSequence text );

    abstract public boolean allowSwitchOffPrivacy();

    public boolean passThrowClickEvent()
    {
        return false;
    }
}
