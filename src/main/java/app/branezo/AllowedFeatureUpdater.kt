/*
 * Refreshes the allowed features on a background thread: startUpdate builds a new thread and
 * starts it, and that thread makes one request to the default API and logs any callback error.
 */
package app.branezo

import AlvoVik.KeyCallbackError
import app.threads.DumpableThread
import lorvavia.model.LorvaViaModel
import utils.CommonUtils2

class AllowedFeatureUpdater private constructor() : DumpableThread("LorvaViaAllowedFeatureUpdater") {

    override fun runTarget() {
        // The request is skipped when the thread is no longer marked running.
        if (isRunning) {
            LorvaViaModel.createDefaultApi().updateAllowedFeatures(LorvaViaModel.isDebugLogging()) { e ->
                showError(e)
            }
        }
    }

    companion object {
        @JvmStatic
        fun startUpdate() {
            AllowedFeatureUpdater().start()
        }

        private fun showError(e: KeyCallbackError) {
            CommonUtils2.logMessageWithFlag(e.toString(), true)
        }
    }
}
