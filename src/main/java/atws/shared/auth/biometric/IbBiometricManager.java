package atws.shared.auth.biometric;

public class IbBiometricManager {
}
