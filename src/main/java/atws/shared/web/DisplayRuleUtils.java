package atws.shared.web;

public class DisplayRuleUtils {
}
