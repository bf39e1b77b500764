/*
 * Shows an option-exercise section on contract details for a held position whose last trading day
 * is at most seven calendar days away, offering close, roll-over and exercise actions.
 * onViewCreatedGuarded builds the ContractDetailsModel from the fragment arguments and wires the
 * three buttons. Each Record then reaches updateUiFromRecord, which stores it for the close
 * action, updates the day count, and toggles the section's visibility and header. Each button
 * disables itself on click to block repeat taps, and onResumeGuarded enables all three again.
 */
package atws.impact.contractdetails3.sections

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import app.columnids.FlagSet
import app.columnids.MarketField
import app.resources.AndroidResources
import app.navigation.AppPlatformHolder
import utils.CommonUtils2
import atws.activity.contractdetails.ChildNavigationHost
import atws.activity.contractdetails.ContractDetailsActUtils
import atws.activity.contractdetails.ContractDetailsModel
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.login.LoginState
import atws.shared.util.BaseUIUtil
import control.Record
import portfolio.PositionUtils

class ContractDetailsOptionExerciseFragment : BaseContractDetailsFragment<BaseSubscription<*>>(), ChildNavigationHost {

    /**
     * This field holds the latest record. It is assigned before the root-view check, so the close
     * action uses it even if the view was not ready.
     */
    var record: Record? = null

    var sectionHeader: TextView? = null
    var closeItView: View? = null
    var rollItOverView: View? = null
    var exerciseItView: View? = null

    /**
     * This field is assigned in onViewCreatedGuarded, and the click handlers read it, so they must
     * not run before that call.
     */
    private lateinit var cdData: ContractDetailsModel

    /**
     * The day count starts at Int.MAX_VALUE, so the section stays hidden until a parsable count
     * arrives. Later empty values keep the previous count.
     */
    var calDaysToLtd: Int? = Int.MAX_VALUE

    override fun loggerName() = "ContractDetailsOptionExerciseFragment"

    override fun mktDataFlags(): FlagSet = FlagSet(MarketField.POSITION, MarketField.CAL_DAYS_TO_LTD, MarketField.EXERCISE_ALLOWED)

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        cdData = ContractDetailsModel(requireArguments())
        sectionHeader = view.findViewById(R.id.section_header)
        closeItView = view.findViewById<View>(R.id.close_it).apply {
            setOnClickListener {
                closeItView?.isEnabled = false
                // If no record has arrived yet, the click only logs an error, and the button stays
                // disabled until the next onResumeGuarded.
                record?.also {
                    ContractDetailsActUtils.openOrderActivity(
                        this@ContractDetailsOptionExerciseFragment,
                        it,
                        null,
                        cdData.dataSource,
                        'B',
                        true
                    )
                } ?: logger().err(".onViewCreatedGuarded can't execute close it action. No data to do it")
            }
        }
        rollItOverView = view.findViewById<View>(R.id.roll_it_over).apply {
            setOnClickListener {
                rollItOverView?.isEnabled = false
                ContractDetailsActUtils.openImpactOptionChain(this@ContractDetailsOptionExerciseFragment, cdData, true, logger())
            }
        }
        exerciseItView = view.findViewById<View>(R.id.exercise_it).apply {
            setOnClickListener {
                exerciseItView?.isEnabled = false
                // The exercise URL comes from the model's record, which is built from the
                // arguments, not from the live record. Nothing opens while the fragment has no
                // activity.
                activity?.also { activity ->
                    AppPlatformHolder.getUrlOpener().openUrl(activity, cdData.record.exerciseUrl())
                }
            }
        }
        view.findViewById<View>(R.id.help_me_decide)?.let {
            BaseUIUtil.setLinkText(it, "options_help_me_decide")
        }
        // The image is mirrored horizontally in right-to-left layouts.
        view.findViewById<ImageView>(R.id.image)?.apply {
            rotationY = if (BaseUIUtil.isRtl()) 180F else 0F
        }
    }

    override fun updateUiFromRecord(record: Record) {
        this.record = record
        // Without a root view the method returns early, but the record has already been stored.
        val rootView = rootView() ?: return
        with(record) {
            val calDaysToLtdString = calDaysToLTD()
            if (CommonUtils2.isNotEmpty(calDaysToLtdString)) {
                try {
                    calDaysToLtd = calDaysToLtdString.toInt()
                } catch (e: NumberFormatException) {
                    logger().err(".updateUiFromRecord. Can't parse string '$calDaysToLtdString' to int")
                    // A parse failure returns before the visibility and header logic, so the
                    // section keeps its previous state and day count.
                    return
                }
            }
            // The section needs a portfolio position and a count below 8. For example, 7 compares
            // as -1 and shows the section, while 8 compares as 0 and hides it.
            val sectionShouldBeVisible: Boolean = hasPortfolio() && compareValues(calDaysToLtd, DAYS_AMOUNT_TO_SHOW_SECTION + 1) < 0
            // Visibility is changed only when it differs from the current state, which avoids
            // redundant calls.
            if (rootView.isVisible != sectionShouldBeVisible) {
                BaseUIUtil.setVisible(rootView, sectionShouldBeVisible)
            }
            // The exercise button and the header are refreshed only while the section is visible.
            if (rootView.isVisible) {
                exerciseItView?.apply {
                    // The exercise button is hidden whenever PositionUtils.isExercisable returns
                    // false for this record.
                    BaseUIUtil.setVisible(this, PositionUtils.isExercisable(record))
                }
                sectionHeader?.apply {
                    // A count of 0 gives the "today" header and 1 gives "tomorrow". Any other
                    // value, for example 5, fills the in-days string with the wrapped "5", using
                    // the English or non-English resource depending on LoginState.
                    text = when (calDaysToLtd) {
                        0 -> AndroidResources.getString(R.string.OPTION_EXERCISE_CD_SECTION_HEADER_TODAY)
                        1 -> AndroidResources.getString(R.string.OPTION_EXERCISE_CD_SECTION_HEADER_TOMORROW)
                        else -> if (LoginState.isEnglish()) {
                            /*English*/
                            AndroidResources.getFormattedString(
                                R.string.OPTION_EXERCISE_CD_SECTION_HEADER_IN_DAYS,
                                BaseUIUtil.wrapNumber(calDaysToLtd.toString())
                            )
                        } else {
                            /*non English*/
                            AndroidResources.getFormattedString(
                                R.string.OPTION_EXERCISE_CD_SECTION_HEADER_IN_DAYS_NON_ENGLISH,
                                BaseUIUtil.wrapNumber(calDaysToLtd.toString())
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Buttons disabled by a click are enabled again here, once the screen they opened returns to
     * this fragment.
     */
    override fun onResumeGuarded() {
        super.onResumeGuarded()
        closeItView?.isEnabled = true
        rollItOverView?.isEnabled = true
        exerciseItView?.isEnabled = true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The interface method is implemented as a no-op.
     */
    override fun childNavigation(isOpen: Boolean) {
        // nothing to do
    }

    companion object {
        /**
         * Seven days is the largest count that still shows the section, which is why the
         * comparison uses this value plus one.
         */
        private const val DAYS_AMOUNT_TO_SHOW_SECTION = 7
    }
}
