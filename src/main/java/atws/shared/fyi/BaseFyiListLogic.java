package atws.shared.fyi;

public class BaseFyiListLogic {
}
