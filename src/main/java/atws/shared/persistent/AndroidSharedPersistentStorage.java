/*
 * Installs one Android storage instance, built from the given Context, as the shared persistent
 * storage. A repeat initialize call logs an error and keeps the first instance.
 */
package atws.shared.persistent;

import android.content.Context;

import utils.CommonUtils2;

public class AndroidSharedPersistentStorage extends SharedPersistentStorage {

    public AndroidSharedPersistentStorage(Context context) {
        super(context);
        initFeatureIntro();
    }

    public static void initialize(Context context) {
        if (getInstance() != null) {
            CommonUtils2.logErrorMessage("Persistent storage is already initialized!");
            return;
        }
        SharedPersistentStorage.setInstance(new AndroidSharedPersistentStorage(context));
    }
}
