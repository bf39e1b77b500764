/*
 * The base for settings screens. It nests the preference list inside a layout supplied by the
 * subclass, at R.id.preference_holder. On a fresh creation the list is hidden and then shown again
 * by a runnable posted to a Handler, so it appears on a later pass of the message loop;
 * onDestroyView removes that runnable. The class also removes a preference by key anywhere in the
 * tree and gives no-op defaults for the delegate and host methods.
 */
package atws.activity.config

import utils.CommonUtils2
import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceGroup
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseActivityDelegate
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import app.settings2.PreferenceHost

abstract class BaseCommonSettingFragment : SharedPreferenceFragmentCompat(),
    PreferenceHost, BaseActivityDelegate<Activity> {

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     */
    private val m_handler = Handler()

    abstract fun layoutResId(): Int

    override fun onCreateRecyclerView(
        inflater: LayoutInflater,
        parent: ViewGroup,
        savedInstanceState: Bundle?
    ): RecyclerView {
        return super.onCreateRecyclerView(inflater, parent, savedInstanceState).apply {
            overScrollMode = RecyclerView.OVER_SCROLL_NEVER
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The list view built by the superclass is placed inside the subclass layout, so that
        // layout must contain a ViewGroup with the id preference_holder.
        val preferenceHolder = super.onCreateView(inflater, container, savedInstanceState) as ViewGroup
        return (inflater.inflate(layoutResId(), container, false) as ViewGroup).apply {
            findViewById<ViewGroup>(R.id.preference_holder).addView(preferenceHolder)
        }
    }

    override fun onDestroyView() {
        // The pending reveal is cancelled here so it cannot run against a destroyed view.
        m_handler.removeCallbacks(m_makePreferenceVisible)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When restoring from saved state the list is left visible and nothing is posted.
        if (savedInstanceState == null) {
            listView.visibility = View.GONE
            m_handler.post(m_makePreferenceVisible)
        }
    }

    open fun hasBulletins(): Boolean = false
    open fun locateSubscription(): BaseSubscription<*>? = null
    override fun getSubscription(): BaseSubscription<*>? = null
    override fun getFragment(): Fragment = this

    override fun removePreference(key: String): Boolean {
        val root = preferenceScreen
        return removePreference(key, root)
    }

    /**
     * Searches depth first and removes only the first match. For example, with key "A" inside
     * group "G" at the root, "G" does not match, the search recurses into it and removes "A", and
     * true stops the loop. It returns false when nothing matches.
     */
    private fun removePreference(key: String, preference: PreferenceGroup): Boolean {
        val prefCount = preference.preferenceCount
        for (i in 0 until prefCount) {
            val p = preference.getPreference(i)
            // Keys are compared after nullToEmpty, and the first match in depth-first order is
            // the only one removed.
            if (CommonUtils2.nullToEmpty(p.key) == key) {
                return preference.removePreference(p)
            } else if (p is PreferenceGroup && removePreference(key, p)) {
                return true
            }
        }
        return false
    }

    open fun onAcctMgmt() {}

    /**
     * Defined as a property and initialized when the fragment is constructed, so it exists before
     * onViewCreated posts it.
     */
    private val m_makePreferenceVisible = Runnable {
        listView.visibility = View.VISIBLE
    }

    /**
     * Always returns false.
     */
    override fun onPrepareDialog(id: Int, dialog: Dialog?, args: Bundle?): Boolean {
        return false
    }

    /**
     * Always returns null.
     */
    override fun findViewById(id: Int): View? = null
}
