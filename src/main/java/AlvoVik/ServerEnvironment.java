package AlvoVik;

/**
 * The LorvaVia server a client talks to; SessionExchanger maps each one to its URLs.
 */
public enum ServerEnvironment {
	PROD,
	CN,
	HK,
	HANDYKEY,
	HANDYKEY_HK,
	QA,
	INTERNAL
}
