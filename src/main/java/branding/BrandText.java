package branding;

import app.locale.LocalizedStrings;

/** Puts the brand's names in place of their placeholders. */
public class BrandText {
	public static String substitute(String text) {
		return text == null ? null : LocalizedStrings.applyBrandSubstitutions(text);
	}
}
