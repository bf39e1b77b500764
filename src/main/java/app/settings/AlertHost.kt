package app.settings

import ssoserver.SsoAction

/**
 * The page that a changelog description links to; tapping the description opens it.
 */
data class AlertHost(val action: SsoAction)
