/*
 * Source of localized text that LocalizedStrings queries once setPlatformStrings supplies one.
 */
package app.locale;

public interface PlatformStrings {
	public String formatTranslation(String key, Object... formatArgs);
	public String formatTranslationOrNull(String resVar, Object... args);
	public String getStrict(String var);
	public String get(String var);
}
