/*
 * Shows the calendar's upcoming games in a sticky-header list, with a footer whose text is built
 * from the months-after setting. initViews wires up the list and footer once. updateView is then
 * called to bind or refresh the adapter held by the hosting CalendarActivity, restore a scroll
 * position saved there, and show or hide the empty-list notice. Clicking a row looks up the game
 * through the activity's state, using its game filter, and opens the detail screen with it.
 */
package app.fragments;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import de.renritia.activity.CalendarActivity;
import de.renritia.activity.DetailActivity;
import de.renritia.widget.scrollable.StickyListHeadersListView;
import de.tvoppum.app.R;

import app.calendar.DebugLog;
import app.display.AppSettings;
import app.model.Game;
import app.ui.ResultsAdapter;

public class CalendarListFragment extends StickyListFragment {

    @Override
    public void initViews(LayoutInflater inflater) {
        initList(R.id.calendar_list, new ItemClickListener());

        // Chooses singular or plural wording: months == 1 uses the plain first string, while any
        // other value, e.g. 3, is formatted into the second string. The teams sentence is then
        // appended after a space.
        int months = AppSettings.getInstance().favorites_months_after;
        String schedulesText;
        String teamsText;
        if (months == 1) {
            schedulesText = getString(R.string.list_footer_calendar_1);
        } else {
            schedulesText = String.format(getString(R.string.list_footer_calendar_2), months);
        }
        teamsText = getString(R.string.list_footer_calendar_3);
        String footerText = String.format("%s %s", schedulesText, teamsText);
        View footer = inflater.inflate(R.layout.fragment_favorites_list_footer, null, true);
        TextView text = footer.findViewById(R.id.favorites_list_footer_text);
        text.setText(footerText);
        // Disabled so the footer acts as static text rather than a clickable row.
        footer.setEnabled(false);
        listView.addFooterView(footer);
    }

    @Override
    public void updateView(final boolean refresh) {

        DebugLog.log(this, "update", "Updating view content");

        if (getActivity() == null) {
            DebugLog.log(this, "update", "Fragment is currently not attached to activity");
            return;
        }

        // The adapter is owned by the activity and may be null, which every branch below allows
        // for; the fragment only displays it.
        ResultsAdapter adapter = ((CalendarActivity) getActivity()).calendarScheduleAdapter;

        if (refresh) {
            final StickyListHeadersListView list = view.findViewById(R.id.calendar_list);

            // A different adapter instance is bound to the list; when the same one is already set,
            // a change notification is enough to redraw its rows.
            if (list.getAdapter() != adapter) {
                list.setAdapter(adapter);
            } else if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            DebugLog.log(this, "update", "Resetting saved scroll position");
            // Posted so the selection is applied after the list has laid out the new data. The
            // saved position is cleared after one use so later refreshes do not jump back to it,
            // and only positive values are restored, so 0 means none.
            list.post(new Runnable() {

                @Override
                public void run() {

                    if (getActivity() == null) return;
                    if (((CalendarActivity) getActivity()).savedScrollPositionSchedules > 0) {
                        list.setSelection(((CalendarActivity) getActivity()).savedScrollPositionSchedules);
                        DebugLog.log(this, "run", "List position set to savedScrollPositionSchedules="
                                        + ((CalendarActivity) getActivity()).savedScrollPositionSchedules);
                        ((CalendarActivity) getActivity()).savedScrollPositionSchedules = 0;
                    }
                }
            });
        }

        // The notice is shown both when no adapter exists and when it has no rows.
        if (adapter == null || adapter.getCount() == 0) {
            view.findViewById(R.id.info_nogames).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.info_nogames).setVisibility(View.GONE);
            DebugLog.log(this, "update", "Finished updating view content");
        }
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                                long id) {

            DebugLog.log(this, "onItemClick", "Item " + position + " clicked");

            if (getActivity() == null) return;

            Intent intent = new Intent(getActivity(), DetailActivity.class);

            // Resolves the clicked list position through the activity's state, passing the
            // activity's current game filter; a null result opens nothing.
            Game game = ((CalendarActivity) getActivity())
                    .getState().getCalendarScheduleAt(position, ((CalendarActivity) getActivity()).gameFilter);

            if (game != null) {

                // The game is attached under a key prefixed by the package name, and the detail
                // screen has to read it back under that same key.
                intent.putExtra(getActivity().getPackageName() + ".game", game);

                startActivity(intent);
            }
        }
    }
}
