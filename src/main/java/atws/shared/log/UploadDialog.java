package atws.shared.log;

public class UploadDialog {
}
