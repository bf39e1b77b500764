/*
 * Single callback that pops a back stack.
 */
package atws.shared.activity.base;

public interface LoginLanguage {
    void popBackStack();
}
