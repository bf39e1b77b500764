package utils;

/**
 * Logger whose messages start with the given name and a space.
 */
public class SimpleLogger extends Logger {

    public SimpleLogger(String name) {
        super(name + " ");
    }
}
