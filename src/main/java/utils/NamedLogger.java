package utils;

/**
 * Logger whose messages start with "name: ".
 */
public class NamedLogger extends Logger {

    public NamedLogger(String name) {
        super(name + ": ");
    }
}
