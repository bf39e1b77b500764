/*
 * A bottom sheet that hosts the rating web app and decides when it should appear.
 * showRatingWizardIfNeeded checks isRatingDue, shows the sheet with the trigger in its arguments,
 * and stores the show time so the next showing must wait out the interval. The sheet starts
 * non-cancelable, and a timer makes it cancelable after a short delay. The child
 * RatingWebAppFragment gets the same arguments and can also make the sheet cancelable or dismiss
 * it.
 */
package atws.activity.rating2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import atws.activity.melneno.WebDrivenFragment
import atws.app.R
import atws.shared.persistent.PersistentSettings
import atws.shared.ui.TwsBottomSheetDialogFragment
import control.Control
import gcm.GcmRegistrationService
import java.util.Timer
import java.util.TimerTask
import utils.CommonUtils2
import utils.FeaturesHelper

class RatingBottomSheet : TwsBottomSheetDialogFragment() {
    companion object {
        /**
         * 130 days in milliseconds: 130 * 24 * 60 * 60 * 1000 = 11,232,000,000. The first factor
         * is widened to Long, because the product would overflow Int.
         */
        private const val IN_MILLIS_130_DAYS: Long = 130.toLong() * 24 * 60 * 60 * 1000
        private const val CANCELABLE_DELAY: Long = 3000L
        const val TAG = "RATING_BOTTOM_SHEET"
        private const val RATING_FRAGMENT_TAG = "RATING_FRAGMENT_TAG"

        /**
         * Every condition must hold: the wizard is not suppressed, the push availability check
         * passes, restricted mode is off and the feature flag is on. It must also be more than 130
         * days since the stored show time. For example, after a show at time 0, a check at exactly
         * 11,232,000,000 is not yet due, because the comparison is strict.
         */
        fun isRatingDue(timeNow: Long) = !PersistentSettings.instance.isSuppressRatingWizard &&
                timeNow - PersistentSettings.instance.ratingWizardShowTime > IN_MILLIS_130_DAYS &&
                GcmRegistrationService.checkAvailability() && !control.AllowedFeatures.isRestrictedMode() &&
                FeaturesHelper.getInstance().isShowRatingsWizard

        @JvmStatic
        fun showRatingWizardIfNeeded(fragmentManager: FragmentManager, trigger: String?) {
            val timeNow = System.currentTimeMillis()
            if (isRatingDue(timeNow)) {
                RatingBottomSheet().apply {
                    arguments = Bundle().apply { putString(RatingWebAppFragment.TRIGGER, trigger) }
                }.show(fragmentManager, TAG)
                // The show time is saved once show is requested, restarting the 130-day wait.
                PersistentSettings.instance.ratingWizardShowTime = timeNow
            }
        }
    }

    private var timer: Timer? = null
    private var fragment: WebDrivenFragment<*>? = null
    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.scrollable_single_fragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        fragment = null
        // Canceling here keeps the pending timer task from running after the view is gone.
        timer?.cancel()
        timer = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        CommonUtils2.logMessage("Rating Wizard started")
        // The sheet stays non-cancelable for CANCELABLE_DELAY, 3000 ms, unless the child web app
        // makes it cancelable sooner.
        isCancelable = false
        timer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    // This runs on the Timer thread; the change is handed to the main thread.
                    view.post {
                        isCancelable = true
                        timer = null
                        CommonUtils2.logMessage("Rating Wizard dialog cancel allowed")
                    }
                }
            }, CANCELABLE_DELAY)
        }
        // A child fragment already restored by the child manager is found by tag and reused, so a
        // second copy is not added.
        if (fragment == null) {
            childFragmentManager.apply {
                fragment = findFragmentByTag(RATING_FRAGMENT_TAG) as WebDrivenFragment<*>?
                if (fragment == null) {
                    // The child gets this sheet's arguments, which carry the trigger to
                    // RatingWebAppFragment.
                    fragment = RatingWebAppFragment().apply { arguments = this@RatingBottomSheet.arguments }
                    beginTransaction()
                            .add(R.id.fragment_holder, fragment!!, RATING_FRAGMENT_TAG)
                            .commit()
                }
            }
        }
    }
}
