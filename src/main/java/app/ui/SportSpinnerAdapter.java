/*
 * Adapter for the sport spinner in the action bar: the closed spinner and its dropdown rows both
 * go through SportItemAdapter.bindSportView. The closed view's icon color and arrow depend on the
 * UI style preference and the action bar color setting.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.tvoppum.app.R;

import app.display.PreferenceHelper;

/**
 * Sport spinner in ActionBar
 */
public class SportSpinnerAdapter extends SportItemAdapter {

    public SportSpinnerAdapter(Context context, int resource, String[] sportNames) {
        super(context, resource, sportNames);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.actionbar_spinner_dropdown_item,
                    parent, false);
        }
        // Dropdown rows always use black icons and keep an empty icon slot so their titles line
        // up.
        bindSportView(convertView, position, true, false);
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.actionbar_spinner_item, parent, false);
        }
        String uiStyle = PreferenceHelper.
                        getString(getContext().getString(R.string.pref_key_ui_styles),
                                getContext().getString(R.string.pref_default_ui_style));
        // Black icons and a black arrow are used only when the action bar is light and the colored
        // UI style is chosen; otherwise the white variants stay.
        boolean colored = getContext().getResources().getBoolean(R.bool.actionbar_color_light) &&
                uiStyle.equals(getContext().getString(R.string.pref_entryValue_ui_style_colored));
        bindSportView(convertView, position, colored, true);
        if (colored) {
            ((ImageView) convertView.findViewById(R.id.spinner_dropdown_icon)).
                    setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
        }
        //hide image if only one sport
        if(sportNames.length < 2) {
            // With fewer than two entries there is nothing to pick, so the dropdown arrow is
            // hidden.
            convertView.findViewById(R.id.spinner_dropdown_icon).setVisibility(View.GONE);
        }
        return convertView;
    }

}
