/*
 * Single-method callback that receives a boxed Integer result.
 */
package atws.activity.melneno;

public interface IntegerCallback {
    void onResult(Integer res);
}
