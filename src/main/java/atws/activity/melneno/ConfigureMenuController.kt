/*
 * Holds the current web configure-menu state in a LiveData and pushes every change to an observing
 * web-driven fragment. Each request is posted through BaseTwsPlatform.post, and the state changes
 * there. requestOpen and requestClose first let the enum ask the subscription and store the new
 * state only when that call returns true. requestState stores its value directly. Readers treat a
 * null LiveData value as CLOSED.
 */
package atws.activity.melneno

import androidx.lifecycle.MutableLiveData
import atws.activity.base.BaseActivityDelegate
import atws.shared.app.BaseTwsPlatform

class ConfigureMenuController(
    private val subscription: WebDrivenSubscription<*>,
) {
    private val state = MutableLiveData(WebappConfigureMenuState.CLOSED)

    fun observeFragment(fragment: BaseActivityDelegate<*>) {
        val webDrivenFragment = fragment.fragment as? WebDrivenFragment<*>
        if (webDrivenFragment != null) {
            // The observer is bound to the fragment's view lifecycle, so it stops when the view is
            // destroyed. A fragment that is not a WebDrivenFragment is silently ignored.
            state.observe(webDrivenFragment.viewLifecycleOwner) { state ->
                webDrivenFragment.onConfigureMenu(state ?: WebappConfigureMenuState.CLOSED)
            }
        }
    }

    fun getState(): WebappConfigureMenuState {
        return state.value ?: WebappConfigureMenuState.CLOSED
    }

    fun isOpen(): Boolean {
        return getState() != WebappConfigureMenuState.CLOSED
    }
    /**
     * Unlike requestOpen and requestClose, this skips the subscription and stores the value as
     * given.
     */
    fun requestState(configureMenuState: WebappConfigureMenuState) {
        BaseTwsPlatform.post {
            this.state.value = configureMenuState
        }
    }

    fun requestClose() {
        BaseTwsPlatform.post {
            // The current state, not the requested one, decides how to close. For example
            // HOME_SHORTCUTS sends a cancel action but returns false, so CLOSED is not stored
            // here.
            if (getState().tryClose(subscription)) {
                this.state.value = WebappConfigureMenuState.CLOSED
            }
        }
    }

    fun requestOpen(newState: WebappConfigureMenuState) {
        BaseTwsPlatform.post {
            if (newState.tryOpen(subscription)) {
                this.state.value = newState
            }
        }
    }
}
