package loader;

/** Receives the calendar the user chose. */
public interface CalendarSelectListener {
    /**
     * Called with the id of the calendar the user picked.
     */
    void onCalendarSelected(int calendarId);
}
