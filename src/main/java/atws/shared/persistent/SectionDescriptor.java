package atws.shared.persistent;

public class SectionDescriptor {
}
