package app.fragments;

import java.io.Serializable;

import app.model.DataItem;

public abstract class ViewPagerFragment<T extends Serializable, R extends DataItem> extends PagerFragment<T> {

    /**
     * The source object that subclasses take their page items from.
     */
    protected R data;

}
