package atws.shared.fyi

import app.navigation.AppPlatformHolder

/**
 * Text of the unread FYI counter of the session: empty until the server has sent one.
 */
object FyiUnreadCounterMgr {

    fun getCount(): String {
        val handler = AppPlatformHolder.getSessionController()?.getNavigation()?.getMainNavigation()?.getFyiHandler()
        val counter = handler?.getFyiCounter() ?: -1
        return if (counter < 0) "" else counter.toString()
    }

    fun getCountWithZero(): String = getCount().ifEmpty { "0" }
}
