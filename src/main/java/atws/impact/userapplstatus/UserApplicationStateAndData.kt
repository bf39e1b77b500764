/*
 * Holds the resolved application state and the JSON it came from, defaulting to UNKNOWN.
 */
package atws.impact.userapplstatus

import org.json.JSONObject

data class UserApplicationStateAndData(
    val userAppState: UserApplicationStateManager.UserApplicationState = UserApplicationStateManager.UserApplicationState.UNKNOWN,
    val data: JSONObject? = null
)
