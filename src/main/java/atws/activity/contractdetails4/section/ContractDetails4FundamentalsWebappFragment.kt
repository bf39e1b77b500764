/*
 * Provides the base for contract details sections that show fundamentals in a REST web app. Its
 * subscription builds the page URL from the contract record: the account is appended, the conid is
 * resolved from the record, and a widgets parameter lists the visible sections. While the session
 * is running, a local broadcast receiver listens for the sections editor closing. When the
 * broadcast names this section's server code name, it reloads the data. The receiver is registered
 * in startSession and removed in onUnsubscribe, so those two calls must stay paired.
 */
package atws.activity.contractdetails4.section

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.contract3.ContractDescription2

import atws.activity.contractdetails.ContractDetailsActUtils
import atws.activity.contractdetails.ContractDetailsUrlLogic
import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.contractdetails4.joinVisibleSections
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.app.TwsApp
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.MobileTool

import control.Record

import ssoserver.RestWebAppSsoParamsMgr

import app.text.CommonUtils2

import utils.BaseUrlBuilder

abstract class ContractDetails4FundamentalsWebappFragment : ContractDetails4BaseWebappFragment<ContractDetails4FundamentalsWebappFragment.FundamentalsWebappSubscription>() {

    override fun createSubscriptionInstance(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, sectionDescriptor: ContractDetails4SectionDescriptor, record: Record, isContractSwitch: Boolean): FundamentalsWebappSubscription = FundamentalsWebappSubscription(key, sectionDescriptor, record, fragLogic, isContractSwitch)

    override fun supportsAccountChange(): Boolean = true


    open class FundamentalsWebappSubscription(key: BaseSubscription.SubscriptionKey, sectionDescriptor: ContractDetails4SectionDescriptor, record: Record,
                                              fragLogic: ContractDetails4SectionFragLogic, isContractSwitch: Boolean)
        : WebappSubscription(key, sectionDescriptor, record, fragLogic, isContractSwitch) {

        /**
         * Read once at construction, so the receiver compares against the code name the section
         * had when the subscription was created.
         */
        private val serverCodeName: String = fragLogic.sectionDescriptor.iServerCodeName()

        // Reloads the data when the sections editor closes for this section
        private val sectionsListChangedReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // The isSubscribed check keeps a broadcast that arrives after unsubscribing from
                // triggering a reload.
                if (intent != null && isSubscribed) {
                    val sectionId = intent.getStringExtra("atws.contractdetails4.sectionId")
                    // Only the section whose code name matches the broadcast sectionId reloads;
                    // edits to other sections are ignored here.
                    if (CommonUtils2.equalStrings(sectionId, serverCodeName)) {
                        reloadData()
                    }
                }
            }
        }

        private fun registerSectionsReceiver() {
            // Registered through the application context, so the registration does not depend on
            // any activity's lifetime.
            LocalBroadcastManager.getInstance(TwsApp.getInstance().applicationContext).
                registerReceiver(sectionsListChangedReceiver, IntentFilter("SECTIONS_EDITOR_CLOSED"))
        }

        private fun unregisterSectionsReceiver() {
            LocalBroadcastManager.getInstance(TwsApp.getInstance().applicationContext)
                    .unregisterReceiver(sectionsListChangedReceiver)
        }

        override
        fun createLinkSource(conidExchangeProviders: MutableList<String>?, conidExchange: String?): MobileTool.ToolContext {
            // The link source draws its title and record from this subscription, so tools opened
            // from the page describe the same contract.
            return FundamentalsWebappTitleSubscription(conidExchange, conidExchangeProviders)
        }

        override fun startSession() {
            super.startSession()
            // Registered after super.startSession, so a reload can only be triggered once the base
            // session is running.
            registerSectionsReceiver()
        }

        override fun onUnsubscribe() {
            // Unregistered before the base teardown, so no reload can start while the subscription
            // is shutting down.
            unregisterSectionsReceiver()
            super.onUnsubscribe()
        }

        private inner class FundamentalsWebappTitleSubscription
        constructor(conidExchange: String?, providers: MutableList<String>?) : TitledSource(conidExchange, providers) {
            override fun getRecord(): Record = this@FundamentalsWebappSubscription.record

            override fun getTitle(): String {
                return ContractDescription2.descriptionFromRecord(record)
            }
        }

        override fun loggerName() = "FundamentalsWebappSubscription"

        override fun createUrlLogic(): RestWebAppUrlLogic = WebappUrlLogic()

        open inner class WebappUrlLogic : ContractDetailsUrlLogic(urlBuilder, this@FundamentalsWebappSubscription) {

            override fun getAccount() = this@FundamentalsWebappSubscription.account

            override fun getAccountInjectMethod() = RestWebAppUrlLogic.UrlParamInjectMethod.APPEND

            override fun composeUrl(holder: RestWebAppSsoParamsMgr.SsoParams): StringBuilder {
                val super1 = super.composeUrl(holder)
                // The visible sections of this section's server code name, taken from the record,
                // become the widgets parameter added after everything the base URL already holds.
                val fundamentalSectionsString = joinVisibleSections(this@FundamentalsWebappSubscription.record,
                        this@FundamentalsWebappSubscription.sectionDescriptor.iServerCodeName())
                return BaseUrlBuilder.appendParam(super1, "widgets", fundamentalSectionsString)
            }

            override fun getConid(): Int? {
                // The conid comes from resolveConid, which is given the record, the base conid and
                // whether market data is enabled.
                return ContractDetailsActUtils.resolveConid(this@FundamentalsWebappSubscription.logger,
                        this@FundamentalsWebappSubscription.record,
                        super.getConid(), this@FundamentalsWebappSubscription.isMktDataEnabled)
            }

            override fun injectsSolvaLix() = true
        }
    }
}
