package app.settings

import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.alerts.SsoAuthenticator
import app.resources.AndroidResources
import atws.app.R
import ssoserver.SsoActionBrowserType

/**
 * Lists the changelog: each group's title row followed by a row per entry.
 */
class ChangelogAdapter(private val groups: List<ChangelogGroup>) : RecyclerView.Adapter<ChangelogAdapter.RowHolder>() {

    /** A group title (the Int resource id) or an entry (CellBase), in display order. */
    private val rows: List<Any> = groups.filter { it.rowCount > 0 }.flatMap { listOf<Any>(it.title) + it.items }

    override fun getItemCount(): Int = rows.size

    override fun getItemViewType(position: Int): Int = if (rows[position] is Int) TYPE_GROUP else TYPE_ITEM

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
        val context = parent.context
        val padding = context.resources.displayMetrics.density.times(16).toInt()
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(padding, padding / 2, padding, padding / 2)
        }
        val title = TextView(context)
        val description = TextView(context)
        if (viewType == TYPE_GROUP) {
            title.setTypeface(title.typeface, Typeface.BOLD)
        }
        layout.addView(title)
        layout.addView(description)
        return RowHolder(layout, title, description)
    }

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val row = rows[position]
        holder.itemView.setOnClickListener(null)
        when (row) {
            is Int -> holder.bind(AndroidResources.getString(row), null)
            is SettingsChangelogItem -> {
                holder.bind(entryTitle(row), row.descriptionResId?.let { AndroidResources.getString(it) })
                row.descLinkInfo?.let { link ->
                    holder.itemView.setOnClickListener { SsoAuthenticator.startSsoFlow(link.action, SsoActionBrowserType.INTERNAL) }
                }
            }
            is DownloadCallback -> holder.bind(null, AndroidResources.getString(row.descriptionResId))
        }
    }

    /**
     * "Old -> New" for a rename or move with both names, then the kind of change.
     */
    private fun entryTitle(item: SettingsChangelogItem): String {
        val oldTitle = item.oldTitle?.let { AndroidResources.getString(it.titleResId) }
        val newTitle = item.newTitle?.let { AndroidResources.getString(it.titleResId) }
        val name = listOfNotNull(oldTitle, newTitle).joinToString(" \u2192 ")
        val kinds = listOfNotNull(
            if (item.isAdded) R.string.ADDED else null,
            if (item.isRenamed) R.string.RENAMED else null,
            if (item.isMoved) R.string.MOVED else null,
            if (item.isRemoved) R.string.REMOVED else null
        ).map { AndroidResources.getString(it) }
        return if (kinds.isEmpty()) name else name + " (" + kinds.joinToString(", ") + ")"
    }

    class RowHolder(layout: LinearLayout, private val title: TextView, private val description: TextView) : RecyclerView.ViewHolder(layout) {
        fun bind(titleText: String?, descriptionText: String?) {
            title.text = titleText
            title.visibility = if (titleText.isNullOrEmpty()) android.view.View.GONE else android.view.View.VISIBLE
            description.text = descriptionText
            description.visibility = if (descriptionText.isNullOrEmpty()) android.view.View.GONE else android.view.View.VISIBLE
        }
    }

    companion object {
        private const val TYPE_GROUP = 0
        private const val TYPE_ITEM = 1
    }
}
