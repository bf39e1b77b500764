/*
 * Feedback fragment whose only change is its view: it inflates the impact feedback layout without
 * attaching it, leaving attachment to the fragment system.
 */
package atws.impact.feedback

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import atws.activity.feedback.TwsFeedbackFragment
import atws.app.R

class ImpactFeedbackFragment : TwsFeedbackFragment() {
    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.impact_feedback_fragment, container, false)
}
