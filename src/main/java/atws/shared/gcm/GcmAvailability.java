package atws.shared.gcm;

public class GcmAvailability {
}
