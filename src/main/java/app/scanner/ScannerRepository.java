/*
 * Holds the process-wide list of cloud scanners and a locally cached copy. startLoading posts a
 * download to the cloud worker until one has loaded. The callback parses the JSON array, refreshes
 * matching cached payloads, saves the cache and notifies the single listener. The cache is read
 * from user storage lazily through getInstance and saved as name|payload lines. The loaded flag
 * records a finished download and refreshing is set when one fails.
 */
package app.scanner;

import app.cloud.CloudStorage;
import app.cloud.CloudWorker;
import app.store.BlobScanner;
import app.store.ScannerListener;
import app.text.DelimitedTokenizer;
import atws.shared.persistent.AppSettings;
import atws.shared.persistent.UserPersistentStorage;
import control.Control;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import utils.CommonUtils2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScannerRepository {
    public static final Object LOCK = new Object();
    public static ScannerRepository instance;
    /**
     * Names and payloads kept in user storage; null until user storage exists when
     * loadCachedScanners runs.
     */
    public CopyOnWriteArrayList<BlobScanner> cachedScanners;
    /**
     * Only one listener is held, and a later startLoading replaces it.
     */
    public ScannerListener listener;
    public boolean loaded = false;
    public boolean refreshing = false;
    /**
     * Last download result; null until a download calls back.
     */
    public ArrayList<BlobScanner> scanners;

    /**
     * If cloud storage is gone the task returns after logging, so no listener callback is made and
     * loaded stays false.
     */
    class DownloadScannersTask implements Runnable {
        DownloadScannersTask() {
        }

        @Override
        public void run() {
            CloudStorage deviceControl = Control.getInstance().getCloudStorage();
            if (deviceControl == null) {
                CommonUtils2.logDebug("'getScannersFromCloud' failed since CloudStorageManager is already destroyed.");
                return;
            }
            deviceControl.download("tws.scan", deviceControl.getEndpoint(), new ScannerCallback());
        }
    }

    public class ScannerCallback extends CloudStorage.TransferTask {
        public ScannerCallback() {
        }

        @Override
        public void onData(byte[] bArr) {
            try {
                // Bytes are decoded with the platform default charset. Only MOSAIC and ADVSCAN
                // entries are kept, each needing displayName and payload fields; a missing field
                // raises JSONException and stops the rest of the array.
                JSONArray jSONArray = new JSONArray(new String(bArr));
                ArrayList<BlobScanner> arrayList = new ArrayList<>();
                for (int i = 0; i < jSONArray.length(); i++) {
                    JSONObject jSONObject = jSONArray.getJSONObject(i);
                    String type = jSONObject.getString("type");
                    if (type.equals("MOSAIC") || type.equals("ADVSCAN")) {
                        arrayList.add(new BlobScanner(jSONObject.getString("displayName"), jSONObject.getString("payload")));
                        if (ScannerRepository.this.cachedScanners != null) {
                            // refresh the payload of the first cached scanner with the same name
                            Iterator<BlobScanner> it = ScannerRepository.this.cachedScanners.iterator();
                            BlobScanner blobScanner = null;
                            while (it.hasNext()) {
                                BlobScanner blobScanner2 = it.next();
                                if (blobScanner2.getName().equals(jSONObject.getString("displayName"))) {
                                    blobScanner = blobScanner2;
                                    break;
                                }
                            }
                            if (blobScanner != null) {
                                blobScanner.setPayload(jSONObject.getString("payload"));
                            }
                        }
                    }
                }
                // The new list replaces the old one only when the whole array parsed. On a parse
                // error the previous list stays, but payload updates already made to the cache are
                // still saved below.
                ScannerRepository.this.scanners = arrayList;
            } catch (JSONException e) {
                CommonUtils2.logErrorMessage("Incoming JSON is invalid and cannot be parsed: " + e.getMessage());
            }
            if (ScannerRepository.this.cachedScanners != null) {
                ScannerRepository.this.saveCachedScanners();
            }
            ScannerRepository.this.loaded = true;
            ScannerListener scannerListener = ScannerRepository.this.listener;
            if (scannerListener != null) {
                scannerListener.onScannersUpdated();
            }
        }

        @Override
        public void onError(String str) {
            // A failure leaves loaded false, so the next startLoading posts a new download.
            ScannerRepository.this.refreshing = true;
            ScannerListener scannerListener = ScannerRepository.this.listener;
            if (scannerListener != null) {
                scannerListener.onLoadFailed();
            }
        }

        @Override
        public void onProgress(int i) {
        }

        @Override
        public void onFinish() {
            // Marks loading done with an empty list, so getScanners returns an empty list rather
            // than null afterwards.
            ScannerRepository.this.scanners = new ArrayList<>();
            ScannerRepository.this.loaded = true;
            ScannerListener scannerListener = ScannerRepository.this.listener;
            if (scannerListener != null) {
                scannerListener.onScannersUpdated();
            }
        }
    }

    public static void resetInstance() {
        synchronized (LOCK) {
            instance = null;
        }
    }

    /**
     * Creation is double-checked under LOCK. Every call also runs loadCachedScanners, which reads
     * storage only while the cache is still null.
     */
    public static ScannerRepository getInstance() {
        ScannerRepository repository = instance;
        if (repository == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new ScannerRepository();
                }
                repository = instance;
            }
        }
        repository.loadCachedScanners();
        return repository;
    }

    public boolean isRefreshing() {
        return this.refreshing;
    }

    public ArrayList<BlobScanner> getScanners() {
        return this.scanners;
    }

    /**
     * Once loaded, the listener is told at once and no download is posted; otherwise it is told
     * loading started and the download runs on the cloud worker.
     */
    public void startLoading(ScannerListener scannerListener) {
        this.listener = scannerListener;
        if (!this.loaded) {
            scannerListener.onCloudLoadStarted();
            CloudWorker.getInstance().post(new DownloadScannersTask());
        } else {
            scannerListener.onScannersUpdated();
        }
    }

    /**
     * Clears only when the given listener is the current one, so removing an older listener leaves
     * a newer one in place.
     */
    public void removeListener(ScannerListener scannerListener) {
        if (this.listener == scannerListener) {
            this.listener = null;
        }
    }

    /**
     * Runs once per repository: after the cache list exists, later calls do nothing. Without user
     * storage nothing is created, and a later call tries again.
     */
    public final void loadCachedScanners() {
        AppSettings instance = UserPersistentStorage.getInstance();
        if (this.cachedScanners == null && instance != null) {
            this.cachedScanners = new CopyOnWriteArrayList<>();
            String c = instance.getCloudScanners();
            if (c != null) {
                DelimitedTokenizer delimitedTokenizer = new DelimitedTokenizer(c, "\n");
                while (delimitedTokenizer.hasMoreTokens()) {
                    // Malformed lines, with fewer than two fields, are skipped.
                    BlobScanner parsedScanner = parseScanner(delimitedTokenizer.nextToken());
                    if (parsedScanner != null) {
                        this.cachedScanners.add(parsedScanner);
                    }
                }
            }
        }
    }

    /**
     * Requires the cache list to exist. Writes name|payload for each scanner, joined by newlines
     * with none after the last. Scanners A/p1 and B/p2 give A|p1, a newline, then B|p2. An empty
     * cache gives size -1, skips the loop and stores an empty string.
     */
    public final void saveCachedScanners() {
        AppSettings instance = UserPersistentStorage.getInstance();
        if (instance != null) {
            StringBuffer stringBuffer = new StringBuffer();
            int size = this.cachedScanners.size() - 1;
            for (int i = 0; i <= size; i++) {
                BlobScanner blobScanner = this.cachedScanners.get(i);
                stringBuffer.append(blobScanner.getName());
                stringBuffer.append("|");
                stringBuffer.append(blobScanner.getPayload());
                if (i < size) {
                    stringBuffer.append("\n");
                }
            }
            instance.setCloudScanners(stringBuffer.toString());
        }
    }

    /**
     * Splits on | and uses the first two tokens; further tokens are ignored and a line with fewer
     * than two gives null. For example, A|p1 yields scanner A with payload p1, and A alone yields
     * null.
     */
    public final BlobScanner parseScanner(String str) {
        DelimitedTokenizer delimitedTokenizer = new DelimitedTokenizer(str, "|");
        List arrayList = new ArrayList();
        while (delimitedTokenizer.hasMoreTokens()) {
            arrayList.add(delimitedTokenizer.nextToken());
        }
        return arrayList.size() > 1 ? new BlobScanner((String) arrayList.get(0), (String) arrayList.get(1)) : null;
    }
}
