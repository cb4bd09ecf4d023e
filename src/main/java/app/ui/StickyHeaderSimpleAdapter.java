/*
 * SimpleAdapter that also provides sticky section headers: rows and headers are bound from the
 * same data maps through fromKeys and toIds. The value under headerKey decides which rows share a
 * header, and setters let the mapping and header layout be changed after construction.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Sticky headers for simple adapter.
 */
public class StickyHeaderSimpleAdapter extends SimpleAdapter implements
        StickyListHeadersAdapter {

    /**
     * These copies of the constructor arguments are what binding actually uses, so the setters
     * below change the binding without rebuilding the superclass.
     */
    private LayoutInflater inflater;
    private int headerLayoutRes;
    private int itemLayoutRes;
    private String[] fromKeys;
    private int[] toIds;
    private String headerKey;

    public StickyHeaderSimpleAdapter(Context context,
                           List<? extends Map<String, ?>> data, int headerlayout,int layout,
                           String[] cols, int[] ids, String headerKey) {
        super(context, data, layout, cols, ids);
        this.headerKey = headerKey;
        headerLayoutRes = headerlayout;
        itemLayoutRes = layout;
        fromKeys = cols;
        toIds = ids;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Mirrors SimpleAdapter's binding but works on any given view, so header views can be filled
     * too; a view id missing from the layout is skipped.
     */
    private void bindView(int position, View view) {
        Map dataSet = null;
        try {
            // An out-of-range position throws here and is treated like a missing item, leaving the
            // view unbound.
            dataSet = (Map) getItem(position);
        } catch (IndexOutOfBoundsException e) {
            // position out of range: nothing to bind
        }
        if (dataSet == null) {
            return;
        }

        final ViewBinder binder = getViewBinder();
        final String[] from = fromKeys;
        final int[] to = toIds;
        // The loop runs over toIds, so fromKeys must be at least as long.
        final int count = to.length;

        for (int i = 0; i < count; i++) {
            final View v = view.findViewById(to[i]);
            if (v != null) {
                final Object data = dataSet.get(from[i]);
                String text = data == null ? "" : data.toString();
                if (text == null) {
                    text = "";
                }

                boolean bound = false;
                // A ViewBinder that returns true takes over that view; otherwise the default rules
                // below apply.
                if (binder != null) {
                    bound = binder.setViewValue(v, data, text);

                }

                if (!bound) {
                    // Checkable views take a Boolean as their checked state; a checkable TextView
                    // given anything else shows the text instead.
                    if (v instanceof Checkable) {
                        if (data instanceof Boolean) {
                            ((Checkable) v).setChecked((Boolean) data);
                        } else if (v instanceof TextView) {
                            setViewText((TextView) v, text);
                        } else {
                            throw new IllegalStateException(v.getClass().getName() +
                                    " should be bound to a Boolean, not a " +
                                    (data == null ? "<unknown type>" : data.getClass()));
                        }
                    } else if (v instanceof TextView) {
                        setViewText((TextView) v, text);
                    } else if (v instanceof ImageView) {
                        // An Integer is used as an image resource id; any other value is passed as
                        // text to SimpleAdapter's string form of setViewImage.
                        if (data instanceof Integer) {
                            setViewImage((ImageView) v, (Integer) data);
                        } else {
                            setViewImage((ImageView) v, text);
                        }
                    } else {
                        throw new IllegalStateException(v.getClass().getName() +
                                " is not a " +
                                " view that can be bounds by this SimpleAdapter");
                    }
                }
            }
        }
    }

    public int getItemLayoutRes() {
        return itemLayoutRes;
    }

    public void setFromKeys(String[] fromKeys) {
        this.fromKeys = fromKeys;
    }

    public void setHeaderKey(String headerKey) {
        this.headerKey = headerKey;
    }

    public void setHeaderLayoutRes(int headerLayoutRes) {
        this.headerLayoutRes = headerLayoutRes;
    }

    public void setToIds(int[] toIds) {
        this.toIds = toIds;
    }

    /**
     * Rows whose header values are equal share a header; for example two rows with the same round
     * name get the same id.
     */
    @Override
    public long getHeaderId(int position) {
        Map dataSet = null;
        try {
            dataSet = (Map) getItem(position);
        } catch (IndexOutOfBoundsException e) {
            // position out of range: no header
        }
        if (dataSet == null) {
            // Missing rows and rows without a header value are grouped under id 0.
            return 0;
        }
        Object data = dataSet.get(headerKey);
        if (data == null) {
            return 0;
        }

        return data.hashCode();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // The header is inflated anew on every call, ignoring convertView, and then bound using
        // the row at this position.
        convertView = inflater.inflate(headerLayoutRes, parent, false);
        bindView(position, convertView);

        return convertView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Row views are reused when given, and bindView then overwrites every mapped field.
        if (convertView == null) {
            convertView = inflater.inflate(itemLayoutRes, parent, false);
        }

        bindView(position, convertView);

        return convertView;
    }

}
