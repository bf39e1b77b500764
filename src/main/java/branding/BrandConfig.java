package branding;

import app.locale.BrandSubstitutions;

/** What the build's brand is. */
public class BrandConfig {
	/** True when this build carries a brand other than the default one. */
	public static boolean isCustomBrand() {
		return BrandSubstitutions.isCustomBrand();
	}
}
