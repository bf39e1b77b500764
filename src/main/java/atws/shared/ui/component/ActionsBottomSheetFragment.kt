/*
 * Shows a notification's actions as a vertical list in a bottom sheet, plus one extra row for the
 * message setting when the notification has a key. show packs the Notification2 into the fragment
 * arguments under a fixed key and opens the sheet. onCreateViewGuarded unpacks it into the fields,
 * then builds the RecyclerView and its ActionAdapter, which reads those fields. Each row is a
 * TextView whose click either opens the action's URL or enables the message setting, and both
 * paths then dismiss the sheet.
 */
package atws.shared.ui.component

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import atws.shared.app.BaseClient
import atws.shared.ui.TwsBottomSheetDialogFragment
import app.dialog.ConfirmDialog
import app.ids.LayoutIds2
import app.ids.StringIds
import app.requests.Notification2
import app.resources.AndroidResources

class ActionsBottomSheetFragment : TwsBottomSheetDialogFragment() {

    /**
     * Actions in the order the notification returns them; a row index below the action count is
     * the list index.
     */
    private lateinit var m_actions: List<Notification2.NotificationAction>
    private lateinit var m_layoutInflater: LayoutInflater
    /**
     * The notification key; when non-null the list gets one extra row after the actions, and this
     * key is what the setting row enables.
     */
    private var m_messageId: String? = null

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Requires the arguments that show sets; without them the non-null cast throws.
        val message = arguments?.getSerializable(MESSAGE_EXTRA_KEY) as Notification2
        m_actions = message.getActions()
        m_layoutInflater = LayoutInflater.from(context)
        m_messageId = message.key
        return (inflater.inflate(LayoutIds2.actions_list, container, false) as RecyclerView).apply {
            layoutManager = LinearLayoutManager(this@ActionsBottomSheetFragment.context, RecyclerView.VERTICAL, false)
            // Created last, after the fields are set, because the adapter reads m_actions when it
            // is constructed and would otherwise hit an uninitialized lateinit.
            adapter = ActionAdapter()
        }
    }

    companion object {
        private const val MESSAGE_EXTRA_KEY = "Message"
        private const val FRAGMENT_TAG = "ActionsBottomSheetFragment"

        fun show(activity: FragmentActivity, message: Notification2) {
            Bundle().also {
                it.putSerializable(MESSAGE_EXTRA_KEY, message)
            }.let {
                val fragment = ActionsBottomSheetFragment()
                fragment.arguments = it
                fragment.show(activity.supportFragmentManager, FRAGMENT_TAG)
            }
        }
    }

    inner class ActionAdapter : RecyclerView.Adapter<ActionAdapter.ActionViewHolder>() {

        /** Position of the extra message button, right after the actions. */
        val actionsCount = m_actions.size

        /**
         * For example, 3 actions and a key give 4 rows, with row 3 as the setting row; with no key
         * the count is just 3.
         */
        override fun getItemCount(): Int {
            return m_actions.size.let {
                if (m_messageId != null) it + 1 else it
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActionViewHolder {
            return ActionViewHolder(
                    m_layoutInflater.inflate(LayoutIds2.action_item, parent, false))
        }

        /**
         * Opens the URL through the shared client, passing true as the second argument, then
         * closes the sheet.
         */
        private fun onActionClick(action: Notification2.NotificationAction, fragment: ActionsBottomSheetFragment, view: View) {
            BaseClient.getInstance().openUrl(action.url, true)
            fragment.dismiss()
        }

        /**
         * Enables the setting stored under this notification's key, then closes the sheet.
         */
        private fun onMessageButtonClick(fragment: ActionsBottomSheetFragment, view: View) {
            ConfirmDialog.setSettingEnabled(m_messageId)
            fragment.dismiss()
        }

        override fun onBindViewHolder(holder: ActionViewHolder, position: Int) {
            // A row index equal to the action count only occurs when a key is present, since
            // getItemCount adds that row only then.
            if (position == actionsCount) {
                if (m_messageId != null) {
                    holder.label.run {
                        text = AndroidResources.getString(StringIds.message_setting_label)
                        setOnClickListener { onMessageButtonClick(this@ActionsBottomSheetFragment, it) }
                    }
                }
            } else {
                m_actions[position].let { action ->
                    holder.label.run {
                        text = action.caption
                        setOnClickListener { onActionClick(action, this@ActionsBottomSheetFragment, it) }
                    }
                }
            }
        }

        inner class ActionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * The action_item layout's root must be a TextView, otherwise this cast throws.
             */
            val label = view as TextView
        }
    }
}
