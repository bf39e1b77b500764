/*
 * Serves as a base for preference fragments. Each lifecycle callback is logged through
 * FragmentLogic and then delegated to the superclass, so the log line comes before the framework's
 * own work for that callback. Each instance gets a logger named from loggerName() and its hash
 * code. Storage permission results are passed on to child fragments that are BaseActivityDelegate
 * instances.
 */
package atws.activity.config

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.preference.PreferenceFragmentCompat
import atws.activity.base.BaseActivityDelegate
import atws.activity.base.FragmentLogic
import app.lifecycle.LoggerNameProvider
import utils.Logger
abstract class SharedPreferenceFragmentCompat : PreferenceFragmentCompat(),
    LoggerNameProvider {

    /**
     * The name joins loggerName() and the instance hash, so two instances of the same screen write
     * under different logger names.
     */
    val logger: Logger = Logger("${loggerName()}@${hashCode()}")

    override fun onAttach(context: Context) {
        FragmentLogic.logFragmentState(this, "onAttach()")
        super.onAttach(context)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        FragmentLogic.logFragmentState(this, "onActivityCreated()")
        super.onActivityCreated(savedInstanceState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        FragmentLogic.logFragmentState(this, "onCreate()")
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        FragmentLogic.logFragmentState(this, "onCreateView()")
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroy() {
        FragmentLogic.logFragmentState(this, "onDestroy()")
        super.onDestroy()
    }

    override fun onDestroyView() {
        FragmentLogic.logFragmentState(this, "onDestroyView()")
        super.onDestroyView()
    }

    override fun onDetach() {
        FragmentLogic.logFragmentState(this, "onDetach()")
        super.onDetach()
    }

    override fun onPause() {
        FragmentLogic.logFragmentState(this, "onPause()")
        super.onPause()
    }

    override fun onResume() {
        FragmentLogic.logFragmentState(this, "onResume()")
        super.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        FragmentLogic.logFragmentState(this, "onSaveInstanceState()")
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        FragmentLogic.logFragmentState(this, "onStart()")
        super.onStart()
    }

    override fun onStop() {
        FragmentLogic.logFragmentState(this, "onStop()")
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        FragmentLogic.logFragmentState(this, "onViewCreated()")
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        FragmentLogic.logFragmentState(this, "onViewStateRestored()")
        super.onViewStateRestored(savedInstanceState)
    }

    /**
     * Returns the same Logger as the property, for callers that use a function.
     */
    fun logger(): Logger = logger

    /**
     * Only direct children of childFragmentManager receive the result; the safe cast skips
     * children that are not BaseActivityDelegate. An empty child list does nothing.
     */
    open fun storagePermissionsChanged(granted: Boolean) {
        childFragmentManager.fragments.forEach { fragment ->
            (fragment as? BaseActivityDelegate<*>)?.storagePermissionsChanged(granted)
        }
    }
}
