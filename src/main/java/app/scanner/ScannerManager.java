/*
 * Persists the user's scanner list through the shared settings store, with cloud scanners from the
 * repository as default items, and builds the intents that open a scanner screen. Scanner
 * availability needs both a connected session and a session that allows scanners. The stored text
 * and the reset flag live in the persistent settings singleton.
 */
package app.scanner;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.navigation.AppPlatformHolder;
import app.store.BaseItem;
import app.store.BlobScanner;
import app.store.InstrumentScanner;
import app.store.SettingsStore;
import atws.shared.persistent.TwsPersistentSettings;
import control.Control;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScannerManager extends SettingsStore {
    public static boolean isScannerAvailable() {
        return Control.getInstance().getAllowedFeatures().isConnected() && AppPlatformHolder.getSessionController().isScannerAllowed();
    }

    public static TwsPersistentSettings getScannerStorage() {
        return TwsPersistentSettings.instance;
    }

    /**
     * Carries the scanner name and the cloud JSON under their own keys; no instrument code is set.
     */
    public static Intent newScannerIntent(Context context, String str, String str2) {
        Intent intent = new Intent(context, AppPlatformHolder.getActivityRouter().getScannerActivityClass());
        intent.putExtra("CCP_CLOUD_JSON_SCANNER", str2);
        intent.putExtra("SCANNER_NAME", str);
        return intent;
    }

    /**
     * Name plus instrument code are the two keys that init uses to find the saved scanner.
     */
    public static Intent newInstrumentScannerIntent(Context context, InstrumentScanner instrumentScanner) {
        Intent intent = new Intent(context, AppPlatformHolder.getActivityRouter().getScannerActivityClass());
        intent.putExtra("INSTRUMENT_CODE", instrumentScanner.getInstrument().getCode());
        intent.putExtra("SCANNER_NAME", instrumentScanner.getDetails().getName());
        return intent;
    }

    /**
     * The filter extra must be present. Each key of its extras bundle becomes a name/value item
     * read as a string, in the order of the bundle's key set.
     */
    public static List<BaseItem> extractScannerParams(Intent intent) {
        Bundle b = ((ScannerEditLogic.EditFilterState) intent.getParcelableExtra(ScannerEditLogic.EditFilterState.EXTRA_FILTER)).getExtras();
        List<BaseItem> copyOnWriteArrayList = new CopyOnWriteArrayList<>();
        for (String str : b.keySet()) {
            copyOnWriteArrayList.add(new BaseItem(str, b.getString(str)));
        }
        return copyOnWriteArrayList;
    }

    /**
     * Created lazily on the first call, into the instance field inherited from the store.
     */
    public static SettingsStore getInstance() {
        if (instance == null) {
            instance = new ScannerManager();
        }
        return instance;
    }

    @Override
    public boolean isAvailable() {
        // When scanners are unavailable this reports true; otherwise it reports the repository's
        // refreshing flag.
        return isScannerAvailable() ? ScannerRepository.getInstance().isRefreshing() : true;
    }

    @Override
    public List<BlobScanner> getDefaultItems() {
        // Null when unavailable; otherwise the repository's last downloaded list, which is itself
        // null until a download calls back.
        return isScannerAvailable() ? ScannerRepository.getInstance().getScanners() : null;
    }

    @Override
    public void persist(boolean z) {
        // The flag written here is the one isMigrationNeeded reads back.
        getScannerStorage().setResetScanners(z);
    }

    @Override
    public boolean isMigrationNeeded() {
        return getScannerStorage().isResetScanners();
    }

    @Override
    public void onSaved() {
    }

    @Override
    public String readStoredText() {
        return getScannerStorage().getScanners();
    }

    @Override
    public void writeStoredText(String str) {
        getScannerStorage().setScanners(str);
    }
}
