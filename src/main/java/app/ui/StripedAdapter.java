/*
 * Shows table rows with alternating backgrounds, the table color on even positions and transparent
 * on odd ones, on top of ResultsAdapter's binding with compact and showScore both false. Since
 * isEnabled returns false for every position, no row can be selected.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import de.tvoppum.app.R;

import java.util.List;
import java.util.Map;

public class StripedAdapter extends ResultsAdapter {
	public StripedAdapter(Context context, List<? extends Map<String, Object>> data, int headerLayout, int layout, String[] from, int[] to, String headerKey) {
		super(context, data, headerLayout, layout, from, to, headerKey, false, false);
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position >= getCount()) {
			return null;
		}

		View row = super.getView(position, convertView, parent);

		if (position % 2 == 0) {
			row.setBackgroundColor(context.getResources().getColor(R.color.table));
		} else {
			row.setBackgroundColor(Color.TRANSPARENT);
		}

		return row;
	}
}
