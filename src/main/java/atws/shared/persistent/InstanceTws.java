package atws.shared.persistent;

public class InstanceTws {
}
