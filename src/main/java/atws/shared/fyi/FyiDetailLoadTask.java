package atws.shared.fyi;

public class FyiDetailLoadTask {
}
