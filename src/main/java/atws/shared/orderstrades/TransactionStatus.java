package atws.shared.orderstrades;

public class TransactionStatus {
}
