/*
 * Contract for objects that serialize their contents into one string.
 */
package app.keyvalue;

public interface StringEncoder {
    String encode();
}
