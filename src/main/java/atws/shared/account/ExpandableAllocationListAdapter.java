package atws.shared.account;

public class ExpandableAllocationListAdapter {
}
