/*
 * Static helpers shared across the app, built on app.text.CommonUtils2. They cover null-tolerant
 * conversions and defaults, checks for the zero and MAX_VALUE markers that mean a number was never
 * set, string and collection tests, logging wrappers, and a FIX message pretty-printer. The
 * logging wrappers go through LogDispatcher's basic logger and do nothing when it is null.
 * formatFixMessage splits a raw message into tag/value pairs, names each tag through FixTags or
 * the column descriptor, expands the field-bits tag with describeBits, and passes the pairs and
 * their widest tag and name lengths to formatAligned. The static verbose and multiline flags are
 * shared mutable state read on each call.
 */
package utils;

import android.util.Base64;

import column.WebAppColumnsDescriptorWrapper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.columnids.FieldBitSet;
import app.columnids.MarketField;
import app.text.CryptoUtils;
import app.text.Logger;
import app.text.tags.FixTags;

public class CommonUtils2 extends app.text.CommonUtils2 {

  /**
   * Turns on logVerbose, and together with the basic logger's extended logging it also turns on
   * trace.
   */
  public static boolean verbose = false;
  // pretty print mode: aligned columns, one tag per line
  public static boolean multiline = false;
  // FIX messages are logged through formatFixMessage when set
  public static boolean prettyFixLogging = false;

  /**
   * Matches a '%' that does not start a %XX escape: it matches in '%4' and '%zz' but not in '%2F'.
   */
  public static final Pattern percentPattern = Pattern.compile( "%(?![0-9a-fA-F]{2})" );

  public static final Pattern plusPattern = Pattern.compile( "\\+" );

  /**
   * Each three-element pair is {tag, name, value}; any other array adds its first element as it
   * is, with no separator. Single-line mode gives 35|MsgType=D plus SOH, or 35=D when the name is
   * empty. Multiline mode with widths 3 and 10 right-aligns both columns, giving '   MsgType  35 =
   * D' plus a newline. The widths are used only in multiline mode.
   */
  public static String formatAligned( int maxFixTagLen, int maxFixNameLen, List<String[]> keyValueMap ) {
    StringBuilder fixMessage = new StringBuilder( multiline ? "\n" : "" );

    for( String[] pair : keyValueMap ) {
      if( pair.length == 3 ) {
        String fixTag = pair[0];
        String humanName = pair[1];
        String value = pair[2];
        if( multiline ) {
          fixTag = CommonUtils2.padLeft( fixTag, maxFixTagLen );
          humanName = CommonUtils2.padLeft( humanName, maxFixNameLen );
        }
        // In single-line mode the '|' separator appears only when a name exists, so an unnamed tag
        // prints as plain tag=value.
        String ld = multiline ? " " : isNotEmpty( pair[1] ) ? "|" : "";
        fixMessage.append( "" ).append( multiline ? humanName : fixTag ).append( ld );
        fixMessage.append( multiline ? fixTag : humanName );
        fixMessage.append( multiline ? " = " : "=" ).append( value );
        fixMessage.append( multiline ? "\n" : "\001" );
      } else {
        fixMessage.append( pair[0] );
      }
    }
    return fixMessage.toString();
  }

  public static String capitalizeFirst( String str ) {
    if( isEmptyText( str ) ) {
      return "";
    }
    char first = str.charAt( 0 );
    if( Character.isUpperCase( first ) ) {
      return str;
    } else {
      return Character.toUpperCase( first ) + str.substring( 1 );
    }
  }

  /** @deprecated Use {@link Logger#debug(String)} of new code. */
  @Deprecated
  public static void logDebug( String str ) {
    Logger logger = LogDispatcher.getBasicLogger();
    if( logger != null ) {
      logger.debug( str );
    }
  }

  /** @deprecated Use {@link Logger#extLogEnabled()} of new code. */
  @Deprecated
  public static boolean isDebugEnabled() {
    Logger logger = LogDispatcher.getBasicLogger();
    return logger != null && logger.extLogEnabled();
  }

  /** Describes each bit set in the given encoded bit set */
  public static String describeBits( String bitAsHexString ) {
    StringBuffer bitsSetStr = new StringBuffer();
    WebAppColumnsDescriptorWrapper cdw = WebAppColumnsDescriptorWrapper.getInstance();
    // The argument is decoded by FieldBitSet.fromBase64 and turned into the list of ids whose bits
    // are set.
    List<Integer> bitIds = FieldBitSet.toIds( FieldBitSet.fromBase64( bitAsHexString ) );
    for( Integer bitId : bitIds ) {
      String bitIdName = MarketField.nameOf( bitId );
      // MarketField names are tried first; the column descriptor is asked only about ids that
      // MarketField leaves unnamed, and a null name prints as UNKNOWN. Each entry looks like
      // '[5=NAME] ' with a trailing space.
      if( isEmptyText( bitIdName ) && cdw != null ) {
        bitIdName = cdw.getIdByFixTag( bitId );
      }
      bitsSetStr.append( "[" ).append( bitId ).append( "=" );
      bitsSetStr.append( bitIdName != null ? bitIdName : "UNKNOWN" ).append( "] " );
    }

    return bitIds.size() > 0 ? bitsSetStr.toString() : "no bits set";
  }

  // compares two strings for equality, ignoring case; null and empty are treated as equal
  public static boolean equalsIgnoreCaseNullable( String s1, String s2 ) {
    if( isEmptyText( s1 ) ) {
      return isEmptyText( s2 );
    } else {
      // A non-empty s1 against a null s2 gives false, because equalsIgnoreCase(null) is false.
      return s1.equalsIgnoreCase( s2 );
    }
  }

  /** @deprecated Use {@link Logger#err(Exception)} of new code. */
  @Deprecated
  public static void logException( Exception e ) {
    Logger logger = LogDispatcher.getBasicLogger();
    if( logger != null ) {
      logger.err( e );
    }
  }

  /** @deprecated Use {@link Logger#err(String)} of new code. */
  @Deprecated
  public static void logErrorMessage( String str ) {
    Logger logger = LogDispatcher.getBasicLogger();
    if( logger != null ) {
      logger.err( str );
    }
  }

  /** @deprecated Use {@link Logger#err(String, Throwable)} of new code. */
  @Deprecated
  public static void logErrorWithCause( String str, Throwable e ) {
    Logger logger = LogDispatcher.getBasicLogger();
    if( logger != null ) {
      logger.err( str, e );
    }
  }

  /** @deprecated Use {@link Logger#extLogEnabled()} of new code. */
  @Deprecated
  public static boolean isExtLogEnabled() {
    Logger logger = LogDispatcher.getBasicLogger();
    return logger != null && logger.extLogEnabled();
  }

  /**
   * Accepts anything Double.parseDouble accepts, including NaN, Infinity, 1e3 and surrounding
   * whitespace. A null argument throws NullPointerException from parseDouble, which is not caught
   * here.
   */
  public static boolean isNumeric( String str ) {
    try {
      Double.parseDouble( str );
    } catch( NumberFormatException nfe ) {
      return false;
    }
    return true;
  }

  public static boolean isNotEmptyCollection( Collection coll ) {
    // Calls the superclass's isEmptyCollection by naming it explicitly, not the override below.
    return !app.text.CommonUtils2.isEmptyCollection( coll );
  }

  public static boolean isEmptyCollection( Collection coll ) {
    return coll == null || coll.isEmpty();
  }

  public static boolean isZeroDouble( double v ) {
    // -0.0 compares equal to 0.0, so both signed zeros count as zero.
    return v == 0.0d || v == 0.0f || v == -0.0f;
  }

  public static boolean isZeroOrMaxDouble( double v ) {
    return isZeroDouble( v ) || v == Double.MAX_VALUE;
  }

  public static boolean isZeroOrMaxLong( long v ) {
    return v == 0 || v == Long.MAX_VALUE;
  }

  public static boolean isNullOrSpecialDouble( Double value ) {
    return value == null || isZeroOrMaxDouble( value );
  }

  public static boolean isNullOrSpecialInt( Integer value ) {
    return value == null || isZeroOrMaxInt( value );
  }

  /**
   * Rejects Double.MAX_VALUE along with NaN and the infinities, because MAX_VALUE marks an unset
   * number in this class (see isUnset).
   */
  public static boolean isValidDouble( double value ) {
    return value != Double.MAX_VALUE && !Double.isNaN( value ) && !Double.isInfinite( value );
  }

  public static boolean isUsableDouble( double value ) {
    // Double.MIN_VALUE is the smallest positive double, about 4.9e-324, not the most negative one,
    // so negative values stay usable.
    return value != Double.MIN_VALUE && isValidDouble( value );
  }

  /** @deprecated Use {@link Logger#log(String)} of new code. */
  @Deprecated
  public static void logMessage( String str ) {
    Logger logger = LogDispatcher.getBasicLogger();
    if( logger != null ) {
      logger.log( str );
    }
  }

  /** @deprecated Use {@link Logger#log(String, boolean)} of new code. */
  @Deprecated
  public static void logMessageWithFlag( String msg, boolean force ) {
    Logger logger = LogDispatcher.getBasicLogger();
    if( logger != null ) {
      logger.log( msg, force );
    }
  }
  
  
  public static boolean toBoolean( String str ) {
    // True for "1" or any case of "true"; null, "0", "yes" and all other text give false.
    return "1".equals( str ) || Boolean.parseBoolean( str );
  }

  /**
   * Adds spaces in front up to the given width; text already that long or longer comes back
   * unchanged. Example: padLeft("35", 4) gives two spaces followed by 35.
   */
  public static String padLeft( String text, int pad ) {
    StringBuilder padded = new StringBuilder();
    for( int i = text.length(); i < pad; i++ ) {
      padded.append( " " );
    }
    padded.append( text );
    return padded.toString();
  }

  public static String formatFixMessage( String raw ) {
    WebAppColumnsDescriptorWrapper cdw = WebAppColumnsDescriptorWrapper.getInstance();
    List<String[]> keyValueMap = new ArrayList<String[]>();
    int maxFixTagLen = 0;
    int maxFixNameLen = 0;
    // Fields are separated by SOH, and each field is split only at its first '=', so 58=a=b gives
    // tag 58 and value a=b.
    for( String pair : raw.split( "\001" ) ) {
      String[] keyVal = pair.split( "=", 2 );
      if( keyVal.length > 1 ) {
        String key = keyVal[0];
        String value = keyVal[1];
        int keyInt = 0;
        try {
          // A non-numeric tag stops the whole conversion: the error is logged and an empty string
          // is returned, losing any fields already parsed.
          keyInt = Integer.parseInt( key );
          FixTags.FixTagDescription tag = FixTags.findTag( keyInt );
          if( tag != null ) {
            String humanName = tag.getName();
            // Column widths grow only for tags that FixTags knows; fields named by the descriptor
            // do not widen them.
            maxFixTagLen = Math.max( maxFixTagLen, key.length() );
            maxFixNameLen = Math.max( maxFixNameLen, humanName.length() );
            if( tag.equals( FixTags.FIELD_BITS ) ) {
              value = value + " " + describeBits( value );
            }
            keyValueMap.add( new String[] { key, humanName, value } );
          } else {
            // A tag that FixTags does not know is kept with the descriptor's name, which may be
            // empty, or is dropped when no descriptor instance exists.
            if( cdw != null ) {
              keyValueMap.add( new String[] { key, nullToEmpty( cdw.getIdByFixTag( keyInt ) ), value } );
            }
          }
        } catch( NumberFormatException e ) {
          logErrorMessage( "Incoming message is malformed. Cannot convert it to user-friendly format for logging." );
          return "";
        }
      } else if( pair.contains( "=" ) ) {
        keyValueMap.add( new String[] { keyVal[0], "", "null" } );
      } else {
        // Text with no '=' passes through as a one-element array, which formatAligned appends
        // without a separator.
        keyValueMap.add( new String[] { pair } );
      }
    }
    
    return formatAligned( maxFixTagLen, maxFixNameLen, keyValueMap );
  }

  public static String decodeUrl( String url, Logger parentLogger ) {

    if( CommonUtils2.isEmptyText( url ) ) {
      return "";
    }

    try {
      // escape '%' not followed by two hex digits
      final Matcher matcherPercent = percentPattern.matcher( url );
      // Escaping stray percent signs stops URLDecoder from throwing IllegalArgumentException on
      // incomplete escapes: 100% becomes 100%25 and decodes back to 100%.
      final String escapedPercent = matcherPercent.replaceAll( "%25" );

      // keep '+' literal instead of decoding it as a space
      final Matcher plusMatcher = plusPattern.matcher( escapedPercent );
      // Turning '+' into %2B makes a+b decode to a+b instead of 'a b', while %20 still decodes to
      // a space.
      final String escapedUrl = plusMatcher.replaceAll( "%2B" );

      return URLDecoder.decode( escapedUrl, "UTF-8" );

    } catch( UnsupportedEncodingException e ) {

      // UTF-8 is always supported, so this branch is not expected to run; if it does, it logs
      // through the given logger when there is one and returns an empty string.
      if( parentLogger != null ) {
        parentLogger.err( "Cannot decode URL: " + url );
      }

      return "";
    }
  }

  public static Integer toIntegerSafe( Double value ) {
    if( value == null ) {
      return null;
    }

    // Logs, but still converts, when the value has a fractional part, is infinite, or is NaN (NaN
    // never equals its floor). Infinity equals its own floor, which is why it has its own test.
    // intValue truncates toward zero, so 2.7 gives 2 and -2.7 gives -2.
    if( value != Math.floor( value ) || Double.isInfinite( value ) ) {
      logErrorMessage( "Cannot safely convert double to integer without precision loss, d=" + value );
    }

    return value.intValue();
  }

  public static Double toDoubleObject( Integer value ) {
    return value != null ? value.doubleValue() : null;
  }

  public static double doubleOrDefault( Double value, double def ) {
    return value != null ? value : def;
  }

  public static int intOrDefault( Integer value, int def ) {
    return value != null ? value : def;
  }

  public static long longOrDefault( Long value, long def ) {
    return value != null ? value : def;
  }

  public static boolean booleanOrDefault( Boolean value, boolean def ) {
    return value != null ? value : def;
  }

  public static boolean isSet( AtomicBoolean value ) {
    return value != null && value.get();
  }

  /**
   * The separator goes only between elements; a null list gives an empty string, and null elements
   * print as null.
   */
  public static String joinList( List list, String separator ) {
    StringBuffer result = new StringBuffer();
    if( list != null ) {
      for( int i = 0, size = list.size(); i < size; i++ ) {
        if( result.length() > 0 ) {
          result.append( separator );
        }
        result.append( list.get( i ) );
      }
    }
    return result.toString();
  }

  public static CharSequence nullToEmpty( CharSequence str ) {
    return str != null ? str : "";
  }

  /** @deprecated Use {@link Logger#warning(String)} of new code. */
  @Deprecated
  public static void logWarning( String str ) {
    Logger logger = LogDispatcher.getBasicLogger();
    if( logger != null ) {
      logger.warning( str );
    }
  }

  public static void logVerbose( String str ) {
    if( verbose ) {
      logMessage( str );
    }
  }

  public static void trace( String str ) {
    // Needs both the verbose flag and extended logging, then writes at debug level.
    if( isTraceEnabled() ) {
      logDebug( str );
    }
  }

  /** Logs the error; with stack adds the current stack trace as the cause. */
  public static void reportError( String str, boolean withStack ) {
    if( withStack ) {
      logErrorWithCause( str, new Throwable( str ) );
    } else {
      logErrorMessage( str );
    }
  }

  public static boolean isLogEnabled() {
    return LogDispatcher.getBasicLogger() != null;
  }

  public static boolean isVerbose() {
    return verbose;
  }

  public static boolean isTraceEnabled() {
    return verbose && isExtLogEnabled();
  }

  public static boolean isNullOrZero( Integer value ) {
    return value == null || value == 0;
  }

  public static boolean isNullOrZero( Double value ) {
    return value == null || isZeroDouble( value );
  }

  /**
   * Double.MAX_VALUE marks a value that was never set; zero counts as set here, unlike in
   * isZeroOrMaxDouble.
   */
  public static boolean isUnset( double value ) {
    return value == Double.MAX_VALUE;
  }

  public static boolean isUndefinedPrice( Double value ) {
    return value == null || isUnset( value );
  }

  /** An id is unset when it was never given (0) or given as the "no value" marker. */
  public static boolean isUnsetId( long id ) {
    return id == 0 || id == Long.MAX_VALUE;
  }

  // a number, or a text holding one; else the default
  public static int toInt( Object value, int def ) {
    // Numbers are truncated by intValue (3.9 gives 3), but text must parse as an int after
    // trimming, so "3.9" gives the default.
    if( value instanceof Number ) {
      return ( (Number) value ).intValue();
    }
    try {
      return value != null ? Integer.parseInt( value.toString().trim() ) : def;
    } catch( NumberFormatException e ) {
      return def;
    }
  }

  public static long toLong( Object value ) {
    if( value instanceof Number ) {
      return ( (Number) value ).longValue();
    }
    try {
      // Null and unparsable text both give 0, which looks the same as a real zero.
      return value != null ? Long.parseLong( value.toString().trim() ) : 0L;
    } catch( NumberFormatException e ) {
      return 0L;
    }
  }

  public static double toDouble( Object value, double def ) {
    if( value instanceof Number ) {
      return ( (Number) value ).doubleValue();
    }
    try {
      return value != null ? Double.parseDouble( value.toString().trim() ) : def;
    } catch( NumberFormatException e ) {
      return def;
    }
  }

  public static boolean isNotPositive( Double value ) {
    return value == null || value <= 0;
  }

  // first character of the value's text; 0 for null or empty
  public static char toChar( Object value ) {
    String str = value != null ? value.toString() : null;
    return isEmptyText( str ) ? 0 : str.charAt( 0 );
  }

  public static boolean isEmpty( CharSequence s ) {
    return s == null || s.length() == 0;
  }

  public static boolean isEmpty( Collection<?> c ) {
    return c == null || c.isEmpty();
  }

  public static boolean isEmpty( Map<?, ?> m ) {
    return m == null || m.isEmpty();
  }

  public static boolean isEmpty( Object[] a ) {
    return a == null || a.length == 0;
  }

  public static boolean isNotEmpty( CharSequence s ) {
    return !isEmpty( s );
  }

  public static boolean isNotEmpty( Collection<?> c ) {
    return !isEmpty( c );
  }

  public static boolean isNotBlank( CharSequence s ) {
    // trim removes every character up to and including the space character, so text made only of
    // control characters also counts as blank.
    return s != null && s.toString().trim().length() > 0;
  }

  public static String nullToEmpty( String s ) {
    return s != null ? s : "";
  }

  public static String safeToString( Object o ) {
    return o != null ? o.toString() : "";
  }

  public static boolean isNull( Object o ) {
    return o == null;
  }

  public static boolean isNotNull( Object o ) {
    return o != null;
  }

  public static boolean isEmptyValue( Object o ) {
    // Unlike OrderCache.isEmptyValue, numeric zeros and markers are not empty here; only null or a
    // zero-length character sequence is.
    return o == null || ( o instanceof CharSequence && isEmpty( (CharSequence) o ) );
  }

  public static boolean equalStrings( String a, String b ) {
    return Objects.equals( a, b );
  }

  public static boolean equalObjects( Object a, Object b ) {
    return Objects.equals( a, b );
  }

  /** An int that holds no value: zero, or Integer.MAX_VALUE (as isZeroOrMaxLong for a long). */
  public static boolean isZeroOrMaxInt( int v ) {
    return v == 0 || v == Integer.MAX_VALUE;
  }

  public static boolean isZero( int v ) {
    return v == 0;
  }

  /** An int left at Integer.MAX_VALUE was never set. */
  public static boolean isUndefined( int v ) {
    return v == Integer.MAX_VALUE;
  }

  public static boolean isBitSet( int mask, Integer value ) {
    // True when any bit of the mask is set in the value, not all of them: mask 6 with value 4
    // gives true.
    return value != null && ( value & mask ) != 0;
  }

  public static boolean hasDecimalPart( int decimalPlaces ) {
    return decimalPlaces > 0;
  }

  public static char firstChar( String s ) {
    return isEmpty( s ) ? 0 : s.charAt( 0 );
  }

  /** Appends the parts given for position 0, 1, ... until the provider returns null. */
  public static String buildString( Function<Integer, String> partAt ) {
    StringBuilder sb = new StringBuilder();
    // The provider must return null for some position, or this loop never ends; positions are
    // asked for in rising order from 0.
    for( int pos = 0; ; pos++ ) {
      String part = partAt.apply( pos );
      if( part == null ) {
        return sb.toString();
      }
      sb.append( part );
    }
  }

  public static byte[] generateKey() {
    // Sixteen bytes, a 128-bit key, filled by CryptoUtils.fillRandomBytes.
    byte[] key = new byte[16];
    CryptoUtils.fillRandomBytes( key );
    return key;
  }

  /** HMAC-SHA256 of the text under the key, as hex; the text itself when hashing is unavailable. */
  public static String hashWithKey( String s, byte[] key ) {
    // SecretKeySpec throws IllegalArgumentException for a null or empty key; that is not a
    // GeneralSecurityException, so this catch does not handle it.
    try {
      Mac mac = Mac.getInstance( "HmacSHA256" );
      mac.init( new SecretKeySpec( key, "HmacSHA256" ) );
      return CryptoUtils.toHexUpper( mac.doFinal( s.getBytes( StandardCharsets.UTF_8 ) ) );
    } catch( GeneralSecurityException e ) {
      logErrorWithCause( "hashWithKey failed", e );
      return s;
    }
  }

  public static String encodeToText( String s ) {
    // Uses the standard Base64 alphabet with padding and no line breaks, unlike the URL-safe,
    // unpadded form that AesHmacCrypt uses.
    return s == null ? null : Base64.encodeToString( s.getBytes( StandardCharsets.UTF_8 ), Base64.NO_WRAP );
  }
}
