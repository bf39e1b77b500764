/*
 * Contract for objects that rebuild their contents from a string.
 */
package app.keyvalue;

public interface StringLoader {
    void load(String src);
}
