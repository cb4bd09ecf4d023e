/*
 * Dropdown adapter for the sport list that highlights one row: each row is inflated from the
 * dropdown layout, given the table color when its position equals selectedPosition, and then
 * filled by SportItemAdapter.bindSportView with black icons.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import de.renritia.activity.Application;
import de.tvoppum.app.R;

public class SelectedSportAdapter extends SportItemAdapter {

    /**
     * Set by the caller; it starts at 0, so the first row is highlighted until the caller assigns
     * another position.
     */
    public int selectedPosition;

    public SelectedSportAdapter(Context context, int resource, String[] sportNames) {
        super(context, resource, sportNames);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.actionbar_spinner_dropdown_item,
                    parent, false);
        }
        // Both branches set a background because convertView may be recycled from a previously
        // highlighted row.
        if (position == selectedPosition) {
            // highlight selected element
            convertView.setBackgroundColor(Application.getInstance().getResources().
                    getColor(R.color.table));
        } else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }
        bindSportView(convertView, position, true, false);
        return convertView;
    }
}
