package app.league.loader;

/** Defines the required interface for classes that show the club calendar. */
public interface LoadCallback {

    /** The calendar lists were rebuilt. */
    void onCalendarViewReloaded();
}
