package atws.shared.intro;

public class GlobalIntroManager {
}
