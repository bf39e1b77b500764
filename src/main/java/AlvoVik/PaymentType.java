package AlvoVik;

/**
 * The kind of debit card payment a pre-authorization is asked for; the server gets its name.
 */
public enum PaymentType {
	ONLINE
}
