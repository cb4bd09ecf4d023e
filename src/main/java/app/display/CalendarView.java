/*
 * Calendar screen contract: a ScreenView that also reports whether its data is loaded.
 */
package app.display;

public interface CalendarView extends ScreenView {
    boolean isDataLoaded();
}
