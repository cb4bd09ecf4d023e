package de.renritia.widget.scrollable;

/**
 * Receives the scrolling of a Scrollable view.
 */
public interface ScrollViewCallbacks {
    /** The user's scroll gesture ended; the state tells the direction of its last movement. */
    void onScrollEnded(Scrollable.ScrollState scrollState);

    /** The user started a scroll gesture. */
    void onScrollStarted();

    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);
}
