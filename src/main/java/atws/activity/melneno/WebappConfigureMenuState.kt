/*
 * Lists the configure menus that a web-driven screen can show. Each constant decides how to ask
 * the subscription to open or close itself. The Boolean result tells ConfigureMenuController
 * whether to record the state change. CLOSED keeps the defaults, which send nothing and refuse
 * both.
 */
package atws.activity.melneno

enum class WebappConfigureMenuState {
    CLOSED,
    HOME_GENERAL {
        override fun tryClose(subscription: WebDrivenSubscription<*>): Boolean {
            // Closing counts as done only when sendBackPress returns a non-null result.
            return subscription.sendBackPress() != null
        }

        override fun tryOpen(subscription: WebDrivenSubscription<*>): Boolean {
            return subscription.sendSimpleAction("open_configure")
        }
    },
    HOME_SHORTCUTS {
        override fun tryClose(subscription: WebDrivenSubscription<*>): Boolean {
            // The cancel action is sent but false is returned, so the controller keeps this state
            // after the call.
            subscription.sendHeaderAction("COD_CONFIG_CANCEL")
            return false
        }

        override fun tryOpen(subscription: WebDrivenSubscription<*>): Boolean {
            return subscription.sendSimpleAction("toggle_shortcuts_config")
        }
    },
    MARKETS_GENERAL {
        override fun tryClose(subscription: WebDrivenSubscription<*>): Boolean {
            subscription.sendHeaderAction("COD_CONFIG_CANCEL")
            return false
        }

        override fun tryOpen(subscription: WebDrivenSubscription<*>): Boolean {
            return subscription.sendSimpleAction("open_configure")
        }
    };

    /**
     * Default for CLOSED: sends nothing and reports failure, so the controller never changes state
     * through it.
     */
    open fun tryClose(subscription: WebDrivenSubscription<*>): Boolean {
        return false
    }

    open fun tryOpen(subscription: WebDrivenSubscription<*>): Boolean {
        return false
    }
}
