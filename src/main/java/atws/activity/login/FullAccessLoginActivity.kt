/*
 * Full-access login screen: gives the base login activity a DemoEmailLoginPanel tied to the paper
 * FAQ button and divider, the login_rtao layout and a version label.
 */
package atws.activity.login

import android.os.Bundle
import android.widget.TextView

import atws.app.R
import atws.shared.activity.login.DemoEmailLoginPanel
import atws.shared.ui.TwsToolbar

class FullAccessLoginActivity : BaseFullAccessLoginActivity<DemoEmailLoginPanel>() {

    override fun provideLoginLogic(): DemoEmailLoginPanel? {
        return DemoEmailLoginPanel(this, R.id.paperFaqButton, R.id.paperFaqDivider)
    }

    override fun contentLayoutId() = R.layout.login_rtao

    override fun setVersion(text: CharSequence?) {
        findViewById<TextView>(R.id.text_version).text = text
    }

    override fun onCreateGuarded(bundle: Bundle?) {
        super.onCreateGuarded(bundle)
        // When the toolbar has a navigation icon, tapping it runs the same back handling as the
        // system back key.
        findViewById<TwsToolbar>(R.id.twsToolbar0).navigationView?.setOnClickListener { onBackPressed() }
    }
}
