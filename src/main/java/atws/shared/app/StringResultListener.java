/*
 * Callback interface that receives a single string result.
 */
package atws.shared.app;

public interface StringResultListener {
    void onResult(String value);
}
