package alert;

/** The callback of an alert operation (send, activate, delete). */
public interface AlertCallback extends AlertRequestListener {
}
