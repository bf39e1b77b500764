/*
 * Shows a list of manageable items for one storage key. newInstance stores the key in the fragment
 * arguments, and onCreateGuarded passes those arguments to a SavedStateViewModelFactory for the
 * ManageItemsViewModel. onViewCreatedGuarded then uses the view model's model for the activity
 * title and for the list adapter. The view model must be created before the view, because the
 * later steps read viewModel without checks. No real subscription is made.
 */
package atws.ui.manageitems

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.manageitems.ManageableListAdapter
import atws.activity.base.BaseFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import app.portfolio2.ManageItemsViewModel

class ManageItemsFragment : BaseFragment<BaseSubscription<*>>() {
    private lateinit var rvList: RecyclerView
    private lateinit var viewModel: ManageItemsViewModel
    private lateinit var adapter: ManageableListAdapter

    companion object {
        const val STORAGE_KEY_ARGUMENT = "STORAGE_KEY_ARGUMENT"

        fun newInstance(key: String): ManageItemsFragment {
            val fragment = ManageItemsFragment()
            val args = Bundle()
            args.putString(STORAGE_KEY_ARGUMENT, key)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Returns the shared empty subscription, so no subscription-driven data is loaded for this
     * screen.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): BaseSubscription<*> {
        return BaseSubscription.NULL_SUBSCRIPTION
    }

    override fun loggerName(): String = "ManageItemsFragment"

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // Passing the arguments as default args puts STORAGE_KEY_ARGUMENT into the view model's
        // SavedStateHandle.
        val factory = SavedStateViewModelFactory(requireActivity().application, this, arguments)
        viewModel = ViewModelProvider(this, factory).get(ManageItemsViewModel::class.java)
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.manage_items_fragment, container, false)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        // A null activity is only logged; the title step is skipped and the list setup below still
        // runs.
        activity.also {
            if (it == null) {
                logger().err("FragmentActivity was null inside ${loggerName()}")
            }
        }?.let {
            it.title = viewModel.model.title
        }

        rvList = view.findViewById(R.id.rvList)
        rvList.itemAnimator = null

        // The adapter receives the RecyclerView and the model; rvList.adapter is not assigned in
        // this method.
        adapter = ManageableListAdapter(rvList, viewModel.model)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
