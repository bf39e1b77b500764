package calendar;

/**
 * A screen that can put an event of the web app's calendar into the device calendar.
 */
public interface CalendarListener {
    void exportToCalendar(String title, String description, long time);
}
