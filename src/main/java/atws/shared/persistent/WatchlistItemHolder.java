package atws.shared.persistent;

public class WatchlistItemHolder {
}
