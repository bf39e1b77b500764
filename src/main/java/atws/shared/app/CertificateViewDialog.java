package atws.shared.app;

public class CertificateViewDialog {
}
