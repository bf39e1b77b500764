package atws.shared.app;

public class CertificateDialog {
}
