/*
 * Callback for an AllowedFeatures result; shouldHandle defaults to true.
 */
package control;

public interface ResultHandler {
    default boolean shouldHandle() {
        return true;
    }
    void handle(AllowedFeatures result, boolean success);
}
