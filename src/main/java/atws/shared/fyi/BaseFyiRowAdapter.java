package atws.shared.fyi;

public class BaseFyiRowAdapter {
}
