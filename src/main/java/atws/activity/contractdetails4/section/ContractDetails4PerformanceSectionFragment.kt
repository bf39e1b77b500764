/*
 * Shows a contract's performance details as a web app section, feeding it the display period read
 * from the market-data record. PerformanceSubscription starts its session by creating a PERF
 * WebDrivenCommand, setting it on Control, and handshaking with the record's conid-exchange and
 * the current period. Incoming JSON is reduced to its "P" object before being passed on. Record
 * updates go through updateFromRecordUi to setDisplayPeriod, which pushes a changed period to the
 * web app as a command once the handshake has been sent. Unsubscribing unsets the command and
 * stops the session.
 */
package atws.activity.contractdetails4.section

import atws.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import atws.activity.melneno.restapiwebapp.TypedRestWebAppUrlLogic
import atws.shared.activity.base.BaseSubscription
import control.Control
import control.MktDataChangeSet
import control.Record
import org.json.JSONException
import org.json.JSONObject
import performance.PeriodMapper
import performance.PerformanceRequestParams
import common.BaseUtils
import melneno.HandshakePayload
import melneno.RestWebAppType
import melneno.WebAppType
import melneno.WebDrivenCommand

class ContractDetails4PerformanceSectionFragment : ContractDetails4BaseWebappFragment<ContractDetails4PerformanceSectionFragment.PerformanceSubscription>() {

    override fun onDestroy() {
        fragmentLogic().detachFragment()
        super.onDestroy()
    }

    override fun onDestroyViewGuarded() {
        fragmentLogic().unregisterRefreshReceiver()
        super.onDestroyViewGuarded()
    }

    /**
     * The period falls back to 1 when the record has none or it is not an integer, e.g. "3" gives
     * 3 and "abc" gives 1; nothing happens without a subscription.
     */
    override fun updateFromRecordUi(record: Record, changeSet: MktDataChangeSet?) {
        val period = record.performancePeriod()
        subscription?.let {
            var displayPeriod = 1
            if (BaseUtils.isNotNull(period)) {
                try {
                    displayPeriod = period!!.toInt()
                } catch (e: NumberFormatException) {
                    // not a number: the default period is used
                }
            }
            it.setDisplayPeriod(displayPeriod)
        }
    }

    override fun createSubscriptionInstance(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, sectionDescriptor: ContractDetails4SectionDescriptor, record: Record, notificationsEnabled: Boolean): PerformanceSubscription {
        return PerformanceSubscription(key, sectionDescriptor, record, fragLogic, notificationsEnabled)
    }

    override fun webappType() = WebAppType.IServer

    override fun loggerName() = "ContractDetails4PerformanceSectionFragment"

    override fun notifyRefresh() = true

    override fun onTabRefresh() {
        subscription?.let {
            if(it.isSubscribed) {
                it.isSubscribed = false
            }
        }
    }

    class PerformanceSubscription(
            key: BaseSubscription.SubscriptionKey,
            sectionDescriptor: ContractDetails4SectionDescriptor,
            record: Record,
            fragLogic: ContractDetails4SectionFragLogic,
            notificationsEnabled: Boolean) :
            ContractDetails4BaseWebappFragment.WebappSubscription(key, sectionDescriptor, record, fragLogic, notificationsEnabled) {
        /**
         * Kept so that onUnsubscribe unsets the same command instance that startSession set on
         * Control.
         */
        private var command: WebDrivenCommand? = null
        /**
         * Period carried in the handshake; it starts at 1, matching the fallback in
         * updateFromRecordUi.
         */
        private var myPeriod = 1

        override fun getCommandType() = WebDrivenCommand.Type.PERF

        override fun getHandshakePayload(): HandshakePayload = PerformanceRequestParams(record.conidEx, myPeriod)

        override fun isMktDataAllowed() = true

        /**
         * The reconnect flag is cleared and the session id refreshed before the command is built,
         * since the command takes sessionId; record listeners are refreshed only once the command
         * is set.
         */
        override fun startSession() {
            super.startSession()
            myReconnectSubscription.set(false)
            updateSessionId()
            val newCommand = WebDrivenCommand(transmissionListener, sessionId, getCommandType().type())
            Control.getInstance().setCommand(newCommand)
            command = newCommand
            refreshRecordListeners()
        }

        /**
         * Returns the "P" object as text, or null when it is empty or the JSON fails; "T" is read
         * only with extended logging on, so then a missing "T" also throws and yields null.
         */
        override fun preProcessReceivedData(incomingData: JSONObject): String? {
            try {
                val `object` = incomingData.getJSONObject("P")
                if (logger.extLogEnabled()) {
                    val type = incomingData.getString("T")
                    logger.log(".preProcessReceivedData type: $type data: $incomingData")
                }
                if (`object`.length() > 0) {
                    return `object`.toString()
                }
            } catch(e: JSONException) {
                logger.err(".preProcessReceivedData JSON processing error: " + e.message)
            }
            return null
        }

        /**
         * The command is unset before the session stops and before the base unsubscribe runs.
         */
        override fun onUnsubscribe() {
            val c = Control.getInstance()
            c.unsetCommand(command)
            stopSession()
            super.onUnsubscribe()
        }

        /**
         * The handshake is sent at once, with no waiting step before it.
         */
        override fun startHandshake() {
            sendHandshake()
        }

        override fun createUrlLogic(): RestWebAppUrlLogic = TypedRestWebAppUrlLogic(this, RestWebAppType.PERFORMANCE_DETAILS)

        /**
         * Before the handshake only myPeriod changes, and the handshake carries it; afterwards a
         * differing period is sent as PeriodMapper.periodCommand through receiveMessage, e.g. 1 to
         * 5 sends one command, 5 to 5 sends none.
         */
        fun setDisplayPeriod(period: Int) {
            if (myPeriod != period && isHandshakeSent) {
                val command = PeriodMapper.periodCommand(period)
                receiveMessage(command)
            }
            this.myPeriod = period
        }
    }
}
