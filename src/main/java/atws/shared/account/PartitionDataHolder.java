package atws.shared.account;

public class PartitionDataHolder {
}
