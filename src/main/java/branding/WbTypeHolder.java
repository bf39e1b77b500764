package branding;

/**
 * The white-branding settings of this build: the brand type sent to the web apps, and the info
 * and sign-up pages of the brand. A build without branding holds none of them, so each is null.
 */
public class WbTypeHolder {
	/** The default brand of the build; null or empty when the build carries no brand. */
	public static String DEFAULT;

	/** The brand type, sent lowercased to the web apps; null when there is none. */
	public static String wbType;

	/** The brand's info page; null when the brand has none. */
	public static String infoUrl;

	/** The brand's sign-up page, opened instead of the in-app sign-up; null when there is none. */
	public static String signUpUrl;
}
