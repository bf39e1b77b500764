package atws.shared.intro;

public class FyiIntroManager {
}
