package de.renritia.widget.scrollable;

/**
 * A view whose scrolling is reported to ScrollViewCallbacks.
 */
public interface Scrollable {
    /** Direction of the last scroll movement. */
    enum ScrollState {
        STOP,
        UP,
        DOWN
    }

    void setScrollViewCallbacks(ScrollViewCallbacks callbacks);

    int getCurrentScrollY();
}
