package utils;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.resources.AndroidResources;

import atws.app.R;

/**
 * The resource name of every app string, keyed by its text in the current language: lets screens
 * give a view whose text is known the stable, language independent id that automation looks for.
 */
public class TextTranslations {
    public static final Map<String, String> translations = new ConcurrentHashMap<>();

    /** Fills the table from the app's string resources; strings that can't be read are skipped. */
    public static void init() {
        for (Field field : R.string.class.getFields()) {
            try {
                String text = AndroidResources.getString(field.getInt(null));
                if (CommonUtils2.isNotEmpty(text)) {
                    translations.put(text, field.getName());
                }
            } catch (Exception e) {
                CommonUtils2.logWarning("TextTranslations: string " + field.getName() + " skipped: " + e.getMessage());
            }
        }
    }

    public static void release() {
        translations.clear();
    }
}
