/*
 * Shows the current maintenance messages in a bottom sheet: one message as a single HTML-formatted
 * label, several as a scrolling list. onViewCreated looks up the views into lateinit fields and
 * applies the subclass's icon and divider colour; onResume, which the fragment lifecycle runs
 * after it, reads the messages from MaintenanceManager and picks the layout. The sheet closes
 * itself when there are no messages, and subclasses choose only the icon resource and the divider
 * colour.
 */
package atws.shared.activity.login

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import atws.shared.ui.TwsBottomSheetDialogFragment
import atws.shared.util.BaseUIUtil
import org.json.JSONArray
import org.json.JSONObject
import app.ids.LayoutIds2
import app.ids.ViewIds
import utils.inflate2

abstract class BaseMaintenanceBottomSheetFragment : TwsBottomSheetDialogFragment() {

    private lateinit var m_singleMessageContainer: View
    private lateinit var m_multipleMessagesContainer: View
    private lateinit var m_singleMessageLabel: TextView
    private lateinit var m_messagesList: RecyclerView

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(LayoutIds2.maintenance_bottom_sheet_fragment, container, false)

    /**
     * The messages are read again on every resume, so the sheet shows the list as it stands when
     * it becomes visible. Example: a null or empty array dismisses; one entry shows the single
     * container with its "message" field; three entries show the list container with an adapter of
     * three rows.
     */
    override fun onResume() {
        super.onResume()
        val maintenanceMessages = MaintenanceManager.getInstance().messages
        if (maintenanceMessages == null || maintenanceMessages.length() == 0) {
            dismiss()
        } else {
            val shouldShowMultipleMessages = maintenanceMessages.length() > 1
            m_singleMessageContainer.visibility = if (shouldShowMultipleMessages) View.GONE else View.VISIBLE
            m_multipleMessagesContainer.visibility = if (shouldShowMultipleMessages) View.VISIBLE else View.GONE
            if (shouldShowMultipleMessages) {
                m_messagesList.adapter = MessageListAdapter(maintenanceMessages)
            } else {
                // optString yields an empty string for a missing "message" key, so the label is
                // then blank rather than failing.
                m_singleMessageLabel.text = BaseUIUtil.fromHtml(maintenanceMessages.getJSONObject(0).optString("message"))
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(ViewIds.close_button).setOnClickListener { dismiss() }
        view.findViewById<ImageView>(ViewIds.maintenance_icon).apply {
            setImageResource(maintenanceIconResourceId())
        }
        view.findViewById<ImageView>(ViewIds.multiple_messages_icon).apply {
            setImageResource(maintenanceIconResourceId())
        }
        // These lateinit fields must be set here before onResume reads them.
        m_singleMessageLabel = view.findViewById<TextView>(ViewIds.maintenance_message)
        m_singleMessageContainer = view.findViewById<View>(ViewIds.single_message_container)
        m_multipleMessagesContainer = view.findViewById<View>(ViewIds.multiple_messages_container)
        m_messagesList = view.findViewById<RecyclerView>(ViewIds.multiple_messages_list)
        view.apply {
            findViewById<View>(ViewIds.multiple_messages_divider).setBackgroundColor(dividerBackgroundColor(context))
        }
    }

    /**
     * Drawn in both the single-message and the multiple-messages headers.
     */
    abstract fun maintenanceIconResourceId(): Int

    /**
     * Applied as the background of the divider in the multiple-messages layout.
     */
    abstract fun dividerBackgroundColor(context: Context): Int

    /**
     * Binds each JSON object of the array to one row by index; the item count is the array length.
     */
    class MessageListAdapter(val m_maintenanceMessages: JSONArray) : RecyclerView.Adapter<MessageListAdapter.MessageViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder = MessageViewHolder(parent)
        override fun onBindViewHolder(viewHolder: MessageViewHolder, position: Int) {
            val maintenanceMessage = m_maintenanceMessages.getJSONObject(position)
            viewHolder.bindMessage(maintenanceMessage)
        }

        override fun getItemCount(): Int = m_maintenanceMessages.length()

        class MessageViewHolder(parent: ViewGroup) :
                RecyclerView.ViewHolder(parent.inflate2(LayoutIds2.maintenance_message_item, false)) {
            val title = itemView.findViewById<TextView>(ViewIds.maintenance_title)
            val description = itemView.findViewById<TextView>(ViewIds.maintenance_description)

            // Missing "title" or "message" keys show as empty text; the message is parsed as HTML
            // and set as spannable text.
            fun bindMessage(maintenanceMessage: JSONObject) {
                title.text = maintenanceMessage.optString("title")
                description.setText(BaseUIUtil.fromHtml(maintenanceMessage.optString("message")), TextView.BufferType.SPANNABLE)
            }
        }
    }
}
