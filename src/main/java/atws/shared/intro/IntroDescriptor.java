package atws.shared.intro;

public class IntroDescriptor {
}
