package atws.shared.app;

public class BackgroundWorker {
}
