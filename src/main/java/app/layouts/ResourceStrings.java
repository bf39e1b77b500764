package app.layouts;

/**
 * The app's string resources as the texts of the shared code (TableColumnFactory.install builds it
 * for its side effects). Stand-in: building it does nothing yet. Installing PlatformLang as the
 * platform strings here would drop LocalizedStrings' default translations while PlatformLang maps
 * only half of the keys (and its strict table, altIds, none), leaving the rest without text; the
 * default translations stay in use until a full table exists.
 */
public class ResourceStrings {

    public ResourceStrings() {
    }
}
