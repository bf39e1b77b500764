package calendar;

import android.app.Activity;
import android.content.Intent;
import android.provider.CalendarContract;

/**
 * Puts an event into the device calendar: opens the calendar app's new-event screen filled with
 * the event's title, description and start time, for the user to save.
 */
public class CalendarExporter {

    public static void export(String title, String description, long time, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.DESCRIPTION, description)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, time);
        activity.startActivity(intent);
    }
}
