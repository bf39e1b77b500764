package atws.shared.account;

public class AccountOperationMode {
}
