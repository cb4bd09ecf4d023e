/*
 * Adds nothing of its own; both constructors pass straight to ScrollableListView, which supplies
 * all list and scrolling behaviour.
 */
package de.renritia.widget.scrollable;

import android.content.Context;
import android.util.AttributeSet;

import app.widget.ScrollableListView;

/**
 * The list view of the team screen's tabs.
 */
public class StickyListHeadersListView extends ScrollableListView {
    public StickyListHeadersListView(Context context) {
        super(context);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
