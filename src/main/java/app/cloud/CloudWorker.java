/*
 * Posts cloud storage jobs to a shared task runner whose named worker starts in its constructor.
 * getInstance builds the instance lazily with double-checked locking over a volatile field, and
 * worker failures are logged in onError.
 */
package app.cloud;

import utils.CommonUtils2;
import utils.SerialTaskRunner;

public class CloudWorker extends SerialTaskRunner {
    public static volatile CloudWorker s_instance;

    public CloudWorker() {
        super("CloudStorageWorkerThread");
        startWorker();
    }

    public static CloudWorker getInstance() {
        if (s_instance != null) {
            return s_instance;
        }
        synchronized (CloudWorker.class) {
            if (s_instance == null) {
                s_instance = new CloudWorker();
            }
            return s_instance;
        }
    }

    @Override
    public void onError(Thread t, Throwable err) {
        CommonUtils2.logErrorWithCause("Cloud Worker craashed", err);
    }

    public void execute(Runnable r) {
        post(r);
    }
}
