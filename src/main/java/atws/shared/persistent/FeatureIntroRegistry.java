package atws.shared.persistent;

public class FeatureIntroRegistry {
}
