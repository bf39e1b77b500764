package utils;

/**
 * Logger whose messages start with "[tag] ".
 */
public class TaggedLogger extends Logger {

    public TaggedLogger(String tag) {
        super("[" + tag + "] ");
    }
}
