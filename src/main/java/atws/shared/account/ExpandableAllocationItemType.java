package atws.shared.account;

public class ExpandableAllocationItemType {
}
