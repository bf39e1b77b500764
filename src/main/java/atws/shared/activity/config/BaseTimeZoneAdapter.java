/*
 * Base list adapter for a time zone picker that also handles item clicks. Callers first supply a
 * list of TimeZoneWrapper entries with setTimeZones and attach the owning TimeZoneDialog with
 * setDialog. getView then inflates or reuses a row and fills it through bindItemView. bindItemView
 * styles the row by entry type, selected index and note. A click hands the chosen entry to the
 * subclass's onTimeZoneSelected, then dismisses the dialog. So both setTimeZones and setDialog
 * must run before the list is shown and clicked.
 */
package atws.shared.activity.config;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import app.ids.DrawableIds;
import app.ids.LayoutIds2;
import app.ids.ViewIds;

import utils.CommonUtils2;

import utils.Logger;

public abstract class BaseTimeZoneAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    /**
     * Caches the five child views of one row so a recycled row can be rebound without calling
     * findViewById again.
     */
    public static class ViewHolder {

        public TextView m_title;
        public View m_badge;
        public View m_icon;
        public TextView m_subtitle;
        public RadioButton m_radioButton;

        public ViewHolder(TextView subtitle, TextView title, RadioButton radiobutton, View badge, View icon) {
            m_title = title;
            m_badge = badge;
            m_icon = icon;
            m_subtitle = subtitle;
            m_radioButton = radiobutton;
        }

        public View getBadge() {
            return m_badge;
        }

        public View getIcon() {
            return m_icon;
        }

        public TextView getSubtitle() {
            return m_subtitle;
        }

        public RadioButton getRadioButton() {
            return m_radioButton;
        }

        public TextView getTitle() {
            return m_title;
        }
    }

    /**
     * One row's data: the display name, a type that drives styling, and a note shown as the
     * subtitle when non-empty.
     */
    public static class TimeZoneWrapper {

        public final TYPE type;
        public final String name;
        public final String note;
        /**
         * Mutable, unlike the other fields. It only matters for non-REGULAR entries; REGULAR rows
         * hide the badge whatever its value.
         */
        public boolean badgeVisible;

        public TimeZoneWrapper(String name, TYPE type) {
            this(name, type, "");
        }

        public String getName() {
            return name;
        }

        public boolean getBadgeVisible() {
            return badgeVisible;
        }

        public String getNote() {
            return note;
        }

        public TYPE getType() {
            return type;
        }

        public enum TYPE {
            REGULAR,
            AUTO,
            CONTRACT_ROLLING
        }

        public TimeZoneWrapper(String name, TYPE type, String note) {
            this.name = name;
            this.type = type;
            this.note = note;
        }
    }

    /**
     * Stays null until setTimeZones is called, so getCount, getItem and getTimeZone all depend on
     * that call happening first.
     */
    public List<TimeZoneWrapper> m_timeZones;
    /**
     * Index of the row drawn with a checked radio button. It is only changed through
     * setSelectedPosition.
     */
    public int m_currItemIdx;
    public TimeZoneDialog m_dialog;
    public final Context m_ctx;

    public BaseTimeZoneAdapter(Context context) {
        m_ctx = context;
    }

    public TimeZoneDialog getDialog() {
        return m_dialog;
    }

    public void setDialog(TimeZoneDialog dialog) {
        this.m_dialog = dialog;
    }

    /**
     * Inflates a row without a parent and stores a ViewHolder as the row's tag. getView depends on
     * that tag being present when it casts a recycled row.
     */
    public View createItemView(Context context) {
        View container = LayoutInflater.from(context).inflate(LayoutIds2.time_zone_item, null);

        ViewHolder viewHolder = new ViewHolder(
                (TextView) container.findViewById(ViewIds.time_zone_subtitle),
                (TextView) container.findViewById(ViewIds.time_zone_title),
                (RadioButton) container.findViewById(ViewIds.time_zone_radio),
                container.findViewById(ViewIds.time_zone_badge),
                container.findViewById(ViewIds.time_zone_help_icon));

        container.setTag(viewHolder);
        return container;
    }

    public void setTimeZones(List<TimeZoneWrapper> timeZones) {
        m_timeZones = timeZones;
    }

    @Override
    public int getCount() {
        return m_timeZones.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return m_timeZones.get(position);
    }

    /**
     * Reuses convertView when the list offers one, so only new rows are inflated. Every row, new
     * or recycled, is rebound so stale content from an earlier position is overwritten.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View container;
        if (convertView == null) {
            container = createItemView(m_ctx);
        } else {
            container = convertView;
        }
        bindItemView(position, (ViewHolder) container.getTag());
        return container;
    }

    /**
     * Acts only when the row's icon is an ImageView. The click handler casts the adapter's context
     * to Activity, so that context must be an Activity for the click to work.
     */
    public final void bindHelpIcon(View icon) {
        if (icon instanceof ImageView) {
            ImageView imageView = (ImageView) icon;
            imageView.setImageResource(DrawableIds.help_icon);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Activity) m_ctx).showDialog(114);
                }
            });
        }
    }

    public int getSelectedPosition() {
        return m_currItemIdx;
    }

    public void setSelectedPosition(int position) {
        m_currItemIdx = position;
    }

    /**
     * Sets every visible property on each bind, because recycled rows keep earlier state. For
     * example, an AUTO entry with badgeVisible false and note "" gets a bold title, a hidden
     * badge, a hidden icon and a hidden subtitle. The radio button is checked only when position
     * equals getSelectedPosition().
     */
    public void bindItemView(int position, ViewHolder viewHolder) {
        TimeZoneWrapper timeZone = getTimeZone(position);
        
        TextView title = viewHolder.getTitle();
        title.setText(timeZone.getName());
        RadioButton radioButton = viewHolder.getRadioButton();
        radioButton.setChecked(getSelectedPosition() == position);

        TextView subtitle = viewHolder.getSubtitle();
        View zoneBadgeView = viewHolder.getBadge();
        View icon = viewHolder.getIcon();

        // Show badge only for AUTO and CONTRACT_ROLLING items
        if (timeZone.getType() != TimeZoneWrapper.TYPE.REGULAR) {
            zoneBadgeView.setVisibility(timeZone.getBadgeVisible() ? View.VISIBLE : View.GONE);
            title.setTypeface(null, Typeface.BOLD);
        } else {
            zoneBadgeView.setVisibility(View.GONE);
            title.setTypeface(null, Typeface.NORMAL);
        }

        // Only CONTRACT_ROLLING rows show the help icon and get its click handler. All other types
        // hide the icon.
        if (timeZone.getType() == TimeZoneWrapper.TYPE.CONTRACT_ROLLING) {
            icon.setVisibility(View.VISIBLE);
            bindHelpIcon(icon);
        } else {
            icon.setVisibility(View.GONE);
        }

        if (CommonUtils2.isNotEmpty(timeZone.getNote())) {
            subtitle.setVisibility(View.VISIBLE);
            subtitle.setText(timeZone.getNote());
        } else {
            subtitle.setVisibility(View.GONE);
        }
    }

    public TimeZoneWrapper getTimeZone(int position) {
        return m_timeZones.get(position);
    }

    /**
     * Runs the subclass callback before dismissing, so the selection is applied while the dialog
     * still exists. getDialog() must have been set, or the dismiss call throws.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TimeZoneWrapper timeZone = getTimeZone(position);
        onTimeZoneSelected(timeZone, position, id);
        CommonUtils2.logDebug("timezone selected is " + timeZone);
        getDialog().dismiss();
    }

    public abstract void onTimeZoneSelected(TimeZoneWrapper timeZone, int position, long id);
}
