/*
 * Runs one of four subclass callbacks depending on the client's current session state; subclasses
 * implement the callbacks and call dispatch.
 */
package utils

import atws.shared.app.BaseClient
import control.Control

abstract class AccountStateRouter {
    abstract fun onLoggedIn()
    abstract fun onUnverified()
    abstract fun onAlternate()
    abstract fun onLoggedOut()

    /**
     * The checks run in this order: no pending client request means logged out. Otherwise a
     * non-empty contract request queue comes before an incomplete application.
     */
    fun dispatch() {
        if (BaseClient.getInstance().hasPendingRequest()) {
            val control = Control.getInstance()
            if (!control.contractRequestQueue.isEmpty()) {
                onUnverified()
            } else {
                if (control.allowedFeatures.isApplicationIncomplete) {
                    onAlternate()
                } else {
                    onLoggedIn()
                }
            }
        } else {
            onLoggedOut()
        }
    }
}
