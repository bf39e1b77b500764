package atws.shared.util;

/**
 * A task that needs one parameter to run (e.g. the context it runs in).
 */
public interface ParamRunnable<T> {
    void run(T param);
}
