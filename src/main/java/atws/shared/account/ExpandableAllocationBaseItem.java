package atws.shared.account;

public class ExpandableAllocationBaseItem {
}
