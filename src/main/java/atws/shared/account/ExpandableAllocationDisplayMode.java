package atws.shared.account;

public class ExpandableAllocationDisplayMode {
}
