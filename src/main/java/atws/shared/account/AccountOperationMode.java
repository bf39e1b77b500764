package atws.shared.account;

/**
 * What picking an account in the account list does: select it for the screen, or make it the
 * default account.
 */
public enum AccountOperationMode {
    SELECT_ACCOUNT, SET_DEFAULT_ACCOUNT
}
