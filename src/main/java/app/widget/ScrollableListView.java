/*
 * Extends the sticky-header list so that one ScrollViewCallbacks listener hears drag start, each
 * scroll position and drag end. The list's own scroll listener derives the offset and direction,
 * and getCurrentScrollY estimates the offset from the first visible row.
 */
package app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

import de.renritia.widget.scrollable.Scrollable;
import de.renritia.widget.scrollable.ScrollViewCallbacks;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * A sticky-header list that reports its scrolling and can make room at its top for a header.
 */
public class ScrollableListView extends StickyListHeadersListView implements Scrollable {
    /**
     * Stays null until setScrollViewCallbacks is called; while it is null, the listener skips all
     * tracking.
     */
    private ScrollViewCallbacks callbacks;
    private boolean dragging;
    private boolean firstScroll;
    private int lastScrollY;
    private ScrollState scrollState = ScrollState.STOP;

    public ScrollableListView(Context context) {
        this(context, null);
    }

    public ScrollableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                if (callbacks == null) {
                    return;
                }
                if (state == SCROLL_STATE_TOUCH_SCROLL) {
                    dragging = true;
                    firstScroll = true;
                    // The direction resets at each drag start, so a drag that never moves ends
                    // with STOP.
                    scrollState = ScrollState.STOP;
                    callbacks.onScrollStarted();
                } else if (state == SCROLL_STATE_IDLE && dragging) {
                    dragging = false;
                    callbacks.onScrollEnded(scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (callbacks == null) {
                    return;
                }
                int scrollY = getCurrentScrollY();
                if (scrollY != lastScrollY) {
                    // A growing offset means the content moved up, e.g. 340 after 300 gives UP.
                    scrollState = scrollY > lastScrollY ? ScrollState.UP : ScrollState.DOWN;
                }
                lastScrollY = scrollY;
                callbacks.onScrollChanged(scrollY, firstScroll, dragging);
                // firstScroll is true only for the first position reported after a drag starts.
                firstScroll = false;
            }
        });
    }

    public void setTopPadding(int top) {
        // Without this the padding would clip the rows, so content could not scroll under a header
        // placed there.
        setClipToPadding(false);
        setPadding(getPaddingLeft(), top, getPaddingRight(), getPaddingBottom());
    }

    @Override
    public void setScrollViewCallbacks(ScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Estimated from the first visible row, assuming rows of equal height.
     */
    @Override
    public int getCurrentScrollY() {
        View first = getWrappedList().getChildAt(0);
        // E.g. first visible position 3, row height 100 and a top of -40 give 3*100+40 = 340; rows
        // of other heights skew this.
        return first == null ? 0 : getFirstVisiblePosition() * first.getHeight() - first.getTop();
    }
}
