package cache;

import android.content.Context;

import java.io.File;

import atws.app.TwsApp;
import utils.Logger;

/**
 * The app's cached files: the application's cache directory, emptied when the user logs out so
 * that nothing cached for one session is left for the next user.
 */
public class CacheManager {

    private static final CacheManager s_instance = new CacheManager();

    private final Logger m_logger = new Logger("CacheManager");

    public static CacheManager getInstance() {
        return s_instance;
    }

    /** Deletes every file and folder under the app's cache directory; the directory itself stays. */
    public void clearAll() {
        TwsApp app = TwsApp.getInstance();
        Context context = app != null ? app.getApplicationContext() : null;
        File cacheDir = context != null ? context.getCacheDir() : null;
        if (cacheDir == null) {
            m_logger.err("clearAll: no cache directory available");
            return;
        }
        deleteContents(cacheDir);
    }

    private void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            if (!file.delete()) {
                m_logger.err("clearAll: can't delete " + file);
            }
        }
    }
}
