/*
 * Dialog holding a ListView of time zones. The width is capped after each show. The constructor
 * wires a BaseTimeZoneAdapter into the list. StringTimeZoneAdapter builds REGULAR entries from
 * plain strings and sends a click to a ConditionsPanel.PriceSection before the base adapter
 * dismisses the dialog.
 */
package atws.shared.activity.config;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import atws.shared.app.ActivityDialog;
import atws.shared.util.BaseUIUtil;

import java.util.ArrayList;
import java.util.List;

import app.alert.ConditionsPanel;
import app.ids.LayoutIds2;
import app.ids.ResourceIds;
import app.ids.ViewIds;
import app.resources.AndroidResources;

/**
 * Time zone selecting dialog.
 * It shows a simple list of time zones and radio buttons for selecting the current one.
 */
public class TimeZoneDialog extends ActivityDialog {

    /**
     * Static, so it is shared by every instance. It is written only through setShouldDismiss.
     */
    public static boolean shouldDismiss;
    public ListView listView;

    /**
     * Only a StringTimeZoneAdapter is given this dialog and set as the list's adapter. Any adapter
     * passed in becomes the item click listener, even when it was not set as the list's adapter.
     */
    public TimeZoneDialog(BaseTimeZoneAdapter adapter, Context ctx, int titleId) {
        super(ctx);
        View view = getLayoutInflater().inflate(LayoutIds2.time_zone_dialog, null);
        listView = view.findViewById(ViewIds.time_zone_list);
        setView(view);
        setCancelable(true);
        setTitle(titleId);
        if (adapter instanceof StringTimeZoneAdapter) {
            adapter.setDialog(this);
            listView.setAdapter(adapter);
        }
        listView.setOnItemClickListener(adapter);
    }

    public static void setShouldDismiss(boolean shouldDismiss) {
        TimeZoneDialog.shouldDismiss = shouldDismiss;
    }

    /**
     * The width is 98% of the screen width, capped by the max_dialog_width dimension. For example,
     * a 1000 px screen gives 980, unless the cap is smaller.
     */
    public final int computeDialogWidth() {
        final int widthFactor = BaseUIUtil.getScreenWidthOrDefault(getContext());
        final int percentOfScreen = (int) (widthFactor * 0.98);
        // We should limit maximum dialog width
        final int reasonableMaxWidth = AndroidResources.getDimensionPixels(ResourceIds.max_dialog_width);
        return Math.min(percentOfScreen, reasonableMaxWidth);
    }

    public final void applyDialogWidth() {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = computeDialogWidth();
        window.setAttributes(layoutParams);
    }

    /**
     * The width is applied after super.show, so the new window attributes are set on the window
     * the dialog is now showing in.
     */
    @Override
    public void show() {
        super.show();
        applyDialogWidth();
    }

    /**
     * Wraps each string as a REGULAR entry with an empty note, so its rows show no badge, help
     * icon or subtitle.
     */
    public static class StringTimeZoneAdapter extends BaseTimeZoneAdapter {

        public ConditionsPanel.PriceSection listener;

        public StringTimeZoneAdapter(Context context, String[] timeZone, ConditionsPanel.PriceSection listener) {
            super(context);
            List<TimeZoneWrapper> timeZones = new ArrayList<TimeZoneWrapper>();
            for (String zone : timeZone) {
                timeZones.add(new TimeZoneWrapper(zone, TimeZoneWrapper.TYPE.REGULAR));
            }
            setTimeZones(timeZones);
            this.listener = listener;
        }

        /**
         * Passes the chosen name to the listener as its currency, then calls setChecked2(true).
         */
        @Override
        public void onTimeZoneSelected(TimeZoneWrapper timeZone, int position, long id) {
            listener.setCurrency(timeZone.getName());
            listener.setChecked2(true);
        }
    }
}
