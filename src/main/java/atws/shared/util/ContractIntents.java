package atws.shared.util;

public class ContractIntents {
}
