package atws.shared.activity.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import java.util.Locale;

import atws.shared.persistent.TwsPersistentSettings;
import atws.shared.web.WebUrls;
import control.AllowedFeatures;
import utils.CommonUtils2;

/**
 * Language state of the app: the language chosen at login (or the device one), the locale that the
 * screens are configured with, and the dialog that switches between the device language and English.
 */
public final class LoginState {
    public static final String ENGLISH = "en";

    private static volatile Locale s_locale;

    private LoginState() {
    }

    /**
     * The language stored in the settings when the user chose one, else the device language.
     */
    private static Locale resolveLocale() {
        TwsPersistentSettings settings = TwsPersistentSettings.instance;
        String lang = settings != null && settings.isLanguageEnabled() ? settings.getLanguage() : null;
        return CommonUtils2.isNotEmpty(lang) ? Locale.forLanguageTag(lang) : systemLocale();
    }

    private static Locale systemLocale() {
        return Resources.getSystem().getConfiguration().getLocales().get(0);
    }

    public static void ensureInitialized(Context context) {
        if (s_locale == null) {
            s_locale = resolveLocale();
        }
    }

    public static Locale getLocale() {
        Locale locale = s_locale;
        return locale != null ? locale : resolveLocale();
    }

    public static String getLanguage() {
        return getLocale().getLanguage();
    }

    /**
     * @return the app language first and the device language second
     */
    public static Pair<String, String> getLanguages() {
        return new Pair<>(getLanguage(), systemLocale().getLanguage());
    }

    /**
     * True while a language that the user chose (not the device default) is in force.
     */
    public static boolean isActive() {
        TwsPersistentSettings settings = TwsPersistentSettings.instance;
        return settings != null && settings.isLanguageEnabled() && CommonUtils2.isNotEmpty(settings.getLanguage());
    }

    public static boolean isEnglish() {
        return ENGLISH.equals(getLanguage());
    }

    /**
     * Java names Hebrew "iw", newer platforms "he".
     */
    public static boolean isHebrew() {
        String lang = getLanguage();
        return "iw".equals(lang) || "he".equals(lang);
    }

    public static boolean isImpact() {
        return AllowedFeatures.isImpact();
    }

    /**
     * Translated texts are longer than the English ones, so the screens use their alternative layouts.
     */
    public static boolean useAlternativeLayout() {
        return !isEnglish();
    }

    /**
     * In the Chinese, Japanese and Korean markets a rising price is red, so inverse tick colours are the default.
     */
    public static boolean isInverseTickColorsDefault() {
        String lang = getLanguage();
        return "zh".equals(lang) || "ja".equals(lang) || "ko".equals(lang);
    }

    public static boolean isRtlLanguageAvailable() {
        return TextUtils.getLayoutDirectionFromLocale(systemLocale()) == View.LAYOUT_DIRECTION_RTL;
    }

    public static int layoutDirection() {
        return TextUtils.getLayoutDirectionFromLocale(getLocale());
    }

    public static String getNewsBaseUrl() {
        return WebUrls.getRestApiBaseUrl();
    }

    public static void switchToEnglish(Activity activity) {
        setLanguage(activity, ENGLISH);
    }

    private static void setLanguage(Activity activity, String language) {
        TwsPersistentSettings settings = TwsPersistentSettings.instance;
        if (settings != null) {
            settings.setLanguageEnabled(true);
            settings.setLanguage(language);
            settings.setLanguageChanged(true);
        }
        s_locale = Locale.forLanguageTag(language);
        applyConfiguration(activity);
    }

    /**
     * Called before the activity inflates anything, so its resources follow the app language.
     */
    public static void prepare(Activity activity) {
        ensureInitialized(activity);
        applyConfiguration(activity);
    }

    /**
     * Creating a WebView puts the device locale back into the resources; the app locale is applied again.
     */
    public static void onHomepagePreloadStarted(Activity activity) {
        applyConfiguration(activity);
    }

    public static void applyConfiguration(Activity activity) {
        if (activity == null) {
            return;
        }
        Locale locale = getLocale();
        Resources resources = activity.getResources();
        Configuration config = resources.getConfiguration();
        if (!locale.equals(config.getLocales().get(0))) {
            Configuration updated = new Configuration(config);
            updated.setLocale(locale);
            updated.setLayoutDirection(locale);
            resources.updateConfiguration(updated, resources.getDisplayMetrics());
        }
    }

    public static LanguageDialog showLanguageDialog(Activity activity) {
        LanguageDialog dialog = new LanguageDialog(activity);
        dialog.show();
        return dialog;
    }

    /**
     * Choice between the device language and English; a new choice recreates the activity.
     */
    public static final class LanguageDialog {
        private final AlertDialog m_dialog;

        public LanguageDialog(final Activity activity) {
            Locale system = systemLocale();
            final String[] codes = ENGLISH.equals(system.getLanguage())
                    ? new String[]{ENGLISH}
                    : new String[]{system.getLanguage(), ENGLISH};
            String[] names = new String[codes.length];
            int checked = 0;
            for (int i = 0; i < codes.length; i++) {
                Locale locale = Locale.forLanguageTag(codes[i]);
                names[i] = locale.getDisplayLanguage(locale);
                if (codes[i].equals(getLanguage())) {
                    checked = i;
                }
            }
            m_dialog = new AlertDialog.Builder(activity)
                    .setSingleChoiceItems(names, checked, (d, which) -> {
                        d.dismiss();
                        if (!codes[which].equals(getLanguage())) {
                            setLanguage(activity, codes[which]);
                            activity.recreate();
                        }
                    })
                    .create();
        }

        public void show() {
            m_dialog.show();
        }

        public void dismiss() {
            m_dialog.dismiss();
        }
    }
}
