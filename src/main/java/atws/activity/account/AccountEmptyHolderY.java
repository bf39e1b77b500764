/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package atws.activity.account;

public final class AccountEmptyHolderY {
}
