package atws.shared.fyi;

public class BaseFyiTableModelAdapter {
}
