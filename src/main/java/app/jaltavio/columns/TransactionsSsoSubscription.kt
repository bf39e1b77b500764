/*
 * Runs the SSO subscription for the transaction history action, and its fragment is the
 * transactions container. When an attached subscription binds while the client is synced and login
 * was canceled, it forwards the cancellation to that fragment.
 */
package app.jaltavio.columns

import atws.activity.base.BaseActivityDelegate
import atws.activity.jaltavio.TransactionsContainerFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.app.BaseClient
import app.melneno.sso.SsoAuthSubscription
import ssoserver.SsoAction

class TransactionsSsoSubscription(key: BaseSubscription.SubscriptionKey?) : SsoAuthSubscription(SsoAction.viewTransHistory, key) {
    override fun beforeSubscriptionBind(activityDelegate: BaseActivityDelegate<*>) {
        super.beforeSubscriptionBind(activityDelegate)
        // isNotAttached is checked first, so a subscription with no auth step yet never reports
        // the cancellation.
        if (!isNotAttached && BaseClient.getInstance().isSynced && BaseClient.getInstance().isLoginCanceled()) {
            val transactionsFragment = getFragment()
            transactionsFragment?.onLoginCanceled()
        }
    }

    override fun getFragment(): TransactionsContainerFragment? {
        return super.getFragment() as TransactionsContainerFragment?
    }
}
