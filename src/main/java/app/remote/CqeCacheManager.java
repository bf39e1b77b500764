package app.remote;

import java.util.Set;

import org.json.JSONException;

import atws.shared.persistent.PersistentSettings;

import utils.CommonUtils2;

/**
 * Keeps the last list of CQE services received from the server in the persistent settings, so the
 * list is known at the next start before the server answers.
 */
public class CqeCacheManager {

    private static final CqeCacheManager s_instance = new CqeCacheManager();

    private final app.text.Logger m_defaultLogger = new utils.Logger("CqeCacheManager");
    private app.text.Logger m_logger;

    public static CqeCacheManager getInstance() {
        return s_instance;
    }

    public void setLogger(app.text.Logger logger) {
        m_logger = logger;
    }

    public app.text.Logger getActiveLogger() {
        app.text.Logger logger = m_logger;
        return logger != null ? logger : m_defaultLogger;
    }

    /**
     * The cached services; null when none are stored or the stored text can't be parsed.
     */
    public Set<ServiceInfo> getServices() {
        PersistentSettings settings = PersistentSettings.instance;
        String json = settings != null ? settings.getCqeCache() : null;
        if (CommonUtils2.isEmptyText(json)) {
            return null;
        }
        try {
            return ServiceInfo.fromJson(json);
        } catch (JSONException e) {
            getActiveLogger().err("CqeCacheManager.getServices cached services can't be parsed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Stores the services response as received from the server.
     */
    public void putServices(String json) {
        PersistentSettings settings = PersistentSettings.instance;
        if (settings != null) {
            settings.setCqeCache(json);
            getActiveLogger().log("CqeCacheManager.putServices services cached");
        }
    }

    public void clear() {
        PersistentSettings settings = PersistentSettings.instance;
        if (settings != null) {
            settings.setCqeCache(null);
        }
        getActiveLogger().log("CqeCacheManager.clear cache cleared");
    }
}
