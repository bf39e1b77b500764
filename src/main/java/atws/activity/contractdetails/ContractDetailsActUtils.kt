/*
 * Builds and starts the screens that open from contract details: order entry, the LorreVik tool,
 * record-based activities, the event trader sign-on flow, the impact option chain and the option
 * roll. Each launcher reads a Record, a Contract or a ContractDetailsModel, writes intent extras
 * under fixed string keys, and starts through the ChildNavigationHost. openOrderActivity,
 * openLorreVik and startRecordActivity check Control's read-only flag and hand the intent to
 * roRwSwitchLogic instead of starting it directly. putContractDetailsExtras is the shared step
 * that attaches the contract and a subscription counter. logMissedConidEx is the shared way to
 * report a missing conid to the logger and to Analytics.
 */
package atws.activity.contractdetails

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import app.contract3.ComboContract
import app.contract3.SecType
import app.navigation.AppPlatformHolder
import app.orders.Contract
import app.text.Logger
import atws.activity.combo.webapp.WebAppComboActivity
import atws.activity.orders.LorreVikActivity
import atws.impact.options.ImpactOptionChainActivity
import atws.impact.options.ImpactOptionChainSubscription
import atws.shared.app.Analytics
import atws.shared.persistent.TwsPersistentSettings
import atws.shared.util.BaseUIUtil
import atws.shared.util.RequestCodes
import combo2.ComboLeg
import control.Control
import control.OrderSide
import control.Record
import portfolio.AccountValues
import portfolio.PositionUtils
import app.alerts.SsoAuthenticator
import ssoserver.SsoAction
import utils.CommonUtils2

object ContractDetailsActUtils {

    /**
     * Puts the contract and the counter of the key returned by cd.createSubscriptionKey() on the
     * intent; openOrderActivity and openLorreVik both call it, so their target screens get these
     * extras under the same keys.
     */
    @JvmStatic
    fun putContractDetailsExtras(intent: Intent, cd: ChildNavigationHost, contract: Contract?) {
        intent.putExtra("atws.contractdetails.data", contract)
        intent.putExtra("atws.contractdetails.index", cd.createSubscriptionKey().counter)
    }

    /**
     * With rollover, the conid is parsed from the record's preferredDisplayName through
     * ComboContract, and recordConid is ignored. Without rollover, recordConid is returned as it
     * is. In both cases a null source is logged through logMissedConidEx, and the caller still
     * receives null.
     */
    @JvmStatic
    fun resolveConid(logger: Logger, record: Record, recordConid: Int?, hasRollOver: Boolean): Int? {
        return if (hasRollOver) {
            val underlyingConidEx = record.preferredDisplayName
            val conid = underlyingConidEx?.let { ComboContract(it).conId }
            if (underlyingConidEx == null) {
                logMissedConidEx(logger, "Underlying missing ConidEx: ${record.conidEx} SEC Type: ${record.secType}")
            }
            conid
        } else if (recordConid == null) {
            logMissedConidEx(logger, "ConidEx: ${record.conidEx} SEC Type: ${record.secType}")
            // Always null on this branch: the miss is logged, but nothing replaces the value.
            recordConid
        } else {
            recordConid
        }
    }

    /**
     * Event contracts go to the event trader flow instead, and counts as close unless it is a buy
     * that does not close a position. When closing, the size comes from the account's sma or the record
     * position, and the side is its opposite: a position of -100 gives 'B', and 100 gives 'S'.
     */
    @JvmStatic
    fun openOrderActivity(
        cd: ChildNavigationHost, record: Record?, accountValues: AccountValues?, contract: Contract?,
        side: Char, closePosition: Boolean
    ) {
        if (record != null && record.isEventContract()) {
            openEventTraderOrder(
                cd.context,
                record.comboContract.conId,
                !(CommonUtils2.equalObjects(side, 'B') && !closePosition)
            )
            return
        }
        // When not closing, the size stays 0 and the caller's side passes through unchanged.
        var orderSize = 0.0
        var sideResolved = side
        if (closePosition) {
            val positionText: String?
            positionText = if (accountValues != null) accountValues.sma else record?.position
            orderSize = BaseUIUtil.parsePosition(positionText).toDouble()
            // Zero counts as not negative, so a flat position gives 'S'.
            sideResolved = if (orderSize < 0.0) 'B' else 'S'
        }
        // The target class comes from the platform's activity router, not from a fixed class.
        val intent = Intent(cd.context, AppPlatformHolder.getActivityRouter().activeLotActivityClass)
        putContractDetailsExtras(intent, cd, contract)
        intent.putExtra("atws.act.contractdetails.orderSize", orderSize)
        intent.putExtra("atws.act.contractdetails.orderSide", sideResolved)
        intent.putExtra("atws.act.contractdetails.orderClose", closePosition)
        intent.putExtra("atws.activity.orders.sameRecord", true)
        intent.putExtra("atws.activity.transparent", true)
        // The partition id is added only when account values exist.
        accountValues?.let {
            intent.putExtra("atws.pportfolio.partition.id", accountValues.getAccountCode())
        }
        // Marks the host as navigating to a child before either start path runs.
        cd.childNavigation(true)
        if (Control.getInstance().allowedFeatures.isReadOnly) {
            cd.roRwSwitchLogic().startRoRwSwitch(intent)
        } else {
            cd.startActivity(intent)
        }
    }

    @JvmStatic
    fun openLorreVik(cd: ChildNavigationHost, record: Record?, contract: Contract?, param: String?) {
        // While the host's states report paused, nothing is started and a warning is logged.
        val states = cd.states()
        CommonUtils2.logMessageWithFlag("CD.openLorreVik(allocationId=$param) states: $states", true)
        if (states.isPaused) {
            CommonUtils2.logWarning("ignored showLorreVikTool: OrderEditActivity is paused")
            return
        }
        try {
            // resolvedParam is the position text; a null value or the exact string "0" stops the
            // launch.
            val resolvedParam = PositionSectionViewHolder.resolveSymbolText(record, param)
            if (!CommonUtils2.isNotNull(resolvedParam)) {
                CommonUtils2.logErrorMessage("openLorreVik ignored: position is null")
                return
            }
            if (CommonUtils2.equalStrings(resolvedParam, "0")) {
                CommonUtils2.logErrorMessage("openLorreVik ignored: position is zero")
                return
            }
            // A position whose text starts with '-' opens with BUY and any other with SELL: "-50"
            // gives BUY and "50" gives SELL.
            val sidePosition = if (resolvedParam!!.startsWith("-")) OrderSide.BUY else OrderSide.SELL
            val intent = LorreVikActivity.createIntent(cd.context, sidePosition.code())
            // The partition id is the raw param, not the resolved position text.
            if (CommonUtils2.isNotNull(param)) {
                intent.putExtra("atws.pportfolio.partition.id", param)
            }
            putContractDetailsExtras(intent, cd, contract)

            // Both paths expect a result under RequestCodes.EXIT_STRATEGY.
            if (Control.getInstance().allowedFeatures.isReadOnly) {
                cd.roRwSwitchLogic().startRoRwSwitchForResult(intent, RequestCodes.EXIT_STRATEGY)
            } else {
                cd.startActivityForResult(intent, RequestCodes.EXIT_STRATEGY)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            CommonUtils2.logErrorWithCause("showLorreVikTool error: $e", e)
        }
    }

    @JvmStatic
    fun logMissedConidEx(logger: Logger, issueDetails: String) {
        // The same message goes to the given logger and to Analytics as an EXCEPTION event, with
        // the user name hashed by hashWithProjectId under the METHOD param.
        val error = "MP-7795: Conid was not found. $issueDetails"
        logger.err("-> ContractDetailsActUtils.logMissedConidEx $error")
        Analytics.logExceptionWithParams(
            Analytics.Event.EXCEPTION,
            Exception(error),
            mapOf(
                Analytics.Param.METHOD.id() to Analytics.hashWithProjectId(TwsPersistentSettings.instance.uname),
                Analytics.Param.ERROR.id() to error
            )
        )
    }

    @JvmStatic
    fun startActivityForRecord(
        cd: ChildNavigationHost,
        record: Record?,
        contract: Contract?,
        activityClazz: Class<*>,
        misc: String?
    ) {
        // Same as startRecordActivity with transparent set to false.
        startRecordActivity(cd, record, contract, activityClazz, misc, false)
    }

    @JvmStatic
    fun startRecordActivity(
        cd: ChildNavigationHost,
        record: Record?,
        contract: Contract?,
        activityClazz: Class<*>,
        misc: String?,
        transparent: Boolean
    ) {
        val intent = Intent(cd.context, activityClazz)
        intent.putExtra("atws.contractdetails.data", contract)
        intent.putExtra("atws.activity.transparent", transparent)
        val conidEx = record?.conidEx
        val secType = SecType.fromCode(record?.secType)
        intent.putExtra("atws.activity.conidExchange", conidEx)
        intent.putExtra("atws.activity.secType", secType.code)
        val contractDetails = record?.contractDetails
        // Symbol, exchange, descriptions and isCached start out from the record. A null
        // underlying2, which includes a null record, replaces all of them with values from the
        // contract's quote item below.
        var symbol = contractDetails?.underlying2
        var exchange = record?.exchange
        var description1 = record?.description1
        var description2 = record?.description2
        var description3 = record?.description3
        var isCached = record?.isEventContract()

        if (symbol == null) {
            val persistentItem = contract?.quoteItem
            symbol = persistentItem?.buildTitle(false)
            // When the built title is only the security type code, the contract description's
            // symbol is used instead.
            if (CommonUtils2.equalObjects(symbol, secType.code)) {
                symbol = contract?.contractDescription?.symbol
            }
            description1 = persistentItem?.description1
            description2 = persistentItem?.description2
            // description3 is taken from the quote item's description4.
            description3 = persistentItem?.description4
            exchange = persistentItem?.sessionLabel
            isCached = persistentItem?.isCached
        }
        val displayName = BaseUIUtil.composeDisplayName(
            conidEx, secType, symbol, description1, description2, description3, isCached ?: false
        )
        intent.putExtra("atws.activity.symbol", displayName)
        intent.putExtra("atws.activity.exchange", exchange)
        intent.putExtra("atws.activity.underlying.secType", secType.code)
        intent.putExtra("atws.activity.ext_pos_holder", record?.paxosLabel)
        // The misc extra is added only when it is not null.
        if (misc != null) intent.putExtra("atws.contractdetails.misc", misc)
        if (Control.getInstance().allowedFeatures.isReadOnly) {
            cd.roRwSwitchLogic().startRoRwSwitch(intent)
        } else {
            cd.startActivity(intent)
        }
    }

    @JvmStatic
    fun openEventTraderOrder(context: Context?, conId: Int, close: Boolean) {
        // A null context is logged, and nothing is launched.
        if (context == null) {
            CommonUtils2.logErrorMessage(".openEventTraderOrder ")
            return
        }

        // The same word is sent as both the side and the intent parameter: "close" when closing,
        // "buy" otherwise.
        val action = if (close) "close" else "buy"
        SsoAuthenticator.launchSsoDefault(
            context,
            SsoAction.getEventTraderAction().addParams(
                mutableMapOf("conid" to conId.toString(), "side" to action, "intent" to action)
            )
        )
    }

    @JvmStatic
    fun openImpactOptionChain(
        cd: ChildNavigationHost,
        cdData: ContractDetailsModel,
        calendarSpreadMode: Boolean,
        logger: Logger
    ) {
        val record = cdData.record
        // Derivatives open the chain on the underlying's conidEx; other records use their own
        // conidEx.
        val conidEx = if (cdData.chartPeriods.isDerivative()) record.underlyingConidEx else record.conidEx

        if (conidEx == null) {
            logMissedConidEx(logger, "ConidEx: ${record.conidEx} SEC Type: ${cdData.chartPeriods} Rollover mode: $calendarSpreadMode")
            return
        }

        // Calendar spread mode builds a rollover intent. It carries the record's own conidEx, the
        // position cut to an Int by toInt (which drops the fraction toward zero), and BUY or SELL
        // from PositionUtils.hasPositiveId. Otherwise only the conid and symbol are passed.
        val intent = if (calendarSpreadMode) {
            ImpactOptionChainActivity.createRolloverIntentWithSize(
                cd.context!!,
                conidEx,
                cdData.symbol,
                record.conidEx,
                BaseUIUtil.parsePosition(record.position).toDouble().toInt(),
                if (PositionUtils.hasPositiveId(record))
                    ImpactOptionChainSubscription.Mode.BUY else ImpactOptionChainSubscription.Mode.SELL
            )
        } else {
            ImpactOptionChainActivity.createBaseIntent(cd.context!!, conidEx, cdData.symbol)
        }

        cd.startActivityForResult(intent, RequestCodes.OPTIONS)
    }

    @JvmStatic
    fun openOptionRoll(cd: ChildNavigationHost, record: Record?, commit: Boolean) {
        // Nothing is started without a record, a context and a combo contract.
        val underlying2 = record?.contractDetails?.underlying2
        val context = cd.context
        if (record != null && context != null) {
            val combo = record.comboContract ?: return
            val secCode = record.secType
            val secType = SecType.fromCode(secCode)
            // Options and futures options are named by preferredDisplayName; other types use the
            // combo's uniqueKey.
            val symbol = if (SecType.isOptionOrFop(secType)) {
                record.preferredDisplayName
            } else {
                combo.uniqueKey
            }
            val size = BaseUIUtil.parsePosition(record.position).toDouble()
            val legs = ArrayList<ComboLeg>()
            // Only in commit mode is the current contract added, as a single leg sized by the
            // position; otherwise the leg list is empty.
            if (commit) {
                legs.add(ComboLeg(combo, size))
            }
            val intent = WebAppComboActivity.getOptionRollStartActivityIntent(context, symbol, underlying2, secCode, null, legs)
            cd.startActivityForResult(intent, RequestCodes.OPTIONS)
        }
    }
}
