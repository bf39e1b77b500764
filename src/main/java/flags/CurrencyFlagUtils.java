package flags;

import java.util.Locale;

import imageloader.ImageCache;
import imageloader.ImageLoader;
import imageloader.RemoteImageLoader;

/**
 * Cache of the currency flag images, keyed by the flag file name of a currency ("usd.png"). The
 * images come from the server's flag folder, or from the bundled assets of the same name.
 */
public class CurrencyFlagUtils extends ImageCache {
    public static final String FLAGS_URL = "https://www.broker.example/images/flags/";

    private static CurrencyFlagUtils s_instance;

    public static synchronized CurrencyFlagUtils getInstance() {
        if (s_instance == null) {
            s_instance = new CurrencyFlagUtils();
        }
        return s_instance;
    }

    /** The key of a currency's flag: its file name, e.g. "eur.png" for "EUR". */
    public static String flagKey(String currency) {
        return currency == null ? null : currency.trim().toLowerCase(Locale.US) + ".png";
    }

    @Override
    public String getCacheName() {
        return "CurrencyFlagUtils";
    }

    @Override
    public RemoteImageLoader getLoader() {
        return ImageLoader.getInstance();
    }

    @Override
    public void initialize() {
        setKeyPrefix(FLAGS_URL);
        flushPendingKeys();
    }
}
