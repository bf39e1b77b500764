package atws.shared.web;

public class OpenDownloadedContentBcastReceiver {
}
