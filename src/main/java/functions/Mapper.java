package functions;

/**
 * Maps a value to another: a lookup, a test or a conversion passed to a method.
 */
public interface Mapper<IN, OUT> {
    OUT map(IN in);
}
