package atws.shared.app;

public class BulletinsSettings {
}
