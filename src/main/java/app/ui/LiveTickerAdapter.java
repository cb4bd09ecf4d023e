/*
 * Adapter for the live-ticker list: it lets ResultsAdapter build each row, then dresses it from
 * the row's map using the keys "type", "sport", "status", "category" and "content". It picks an
 * event icon, shows upload progress, shows or hides the delete button based on the activity's live
 * state and current period, and sets alternating row backgrounds. Delete clicks go through
 * DeleteClickListener and ConfirmDeleteListener back to the activity held here.
 */
package app.ui;

import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.renritia.activity.LiveTickerActivity;
import de.tvoppum.app.R;

import java.util.List;
import java.util.Map;

import app.calendar.CalendarUtils;
import app.model.SportType;
import app.model.TickerEvent;

public class LiveTickerAdapter extends ResultsAdapter {
    /**
     * Kept so row binding can ask isLive and getCurrentPeriod, and so the delete listeners can
     * reach removeEntry.
     */
    LiveTickerActivity activity;

    public LiveTickerAdapter(LiveTickerActivity activity, List<? extends Map<String, Object>> values,
                             int headerlayout, int layout, String[] cols, int[] ids,
                             String headerKey) {
        super(activity, values, headerlayout, layout, cols, ids, headerKey, false, false);
        this.activity = activity;
    }

    /**
     * Rows are not selectable as list items; the delete button inside a row still receives its own
     * clicks.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Positions past the adapter's count get no view at all.
        if (position >= getCount()) {
            return null;
        }
        View view = super.getView(position, convertView, parent);
        ImageButton deleteButton = view.findViewById(R.id.liveticker_delete);
        if (deleteButton != null) {
            // A new listener is attached on every bind because recycled views are reused for other
            // positions.
            deleteButton.setOnClickListener(new DeleteClickListener(this, position));
        }
        ImageView typeIcon = view.findViewById(R.id.ticker_type);
        if (items != null && items.size() > position) {
            Map<String, Object> item = items.get(position);
            // The "type", "sport" and "status" values are turned into text and looked up by enum
            // constant name, so they must match those names exactly.
            TickerEvent.EventType eventType = TickerEvent.EventType.valueOf(CalendarUtils.toStringOrNull(item.get("type")));

            Spanned content = Html.fromHtml(CalendarUtils.toStringOrNull(item.get("content")));

            int imageResource;
            // Every sport other than soccer falls back to the handball icons, here and in the
            // nested switches below.
            SportType sportType=SportType.valueOf(CalendarUtils.toStringOrNull(item.get("sport")));
            switch (sportType) {
                case SPORT_SOCCER:
                    imageResource = R.drawable.soccer_ball_clip_art;
                    break;
                default:
                    imageResource = R.drawable.handball_ball_clip_art;
            }
            // Event types not listed keep the plain ball icon chosen above; for example a missed
            // shot in soccer becomes soccer_ball_strikethrough, while one in handball becomes
            // handball_ball_strikethrough.
            switch (eventType) {
                case TYPE_NO_GOAL_PLACEHOLDER:
                case TYPE_MISSED:
                case TYPE_PARRIED:
                    switch (sportType) {
                        case SPORT_SOCCER:
                            imageResource = R.drawable.soccer_ball_strikethrough;
                            break;
                        default:
                            imageResource = R.drawable.handball_ball_strikethrough;
                    }
                    break;
                case TYPE_YELLOW:
                    imageResource = R.drawable.ic_soccer_yellowcard_black_36dp;
                    break;
                case TYPE_RED:
                    imageResource = R.drawable.ic_soccer_redcard_black_36dp;
                    break;
                case TYPE_2MIN:
                    imageResource = R.drawable.ic_2fingers_black_36dp;
                    break;
                case TYPE_YELLOW_RED:
                    imageResource = R.drawable.ic_soccer_yellowredcard_black_36dp;
                    break;
                case TYPE_PENALTY_PLACEHOLDER:
                case TYPE_PENALTY_GOAL:
                    switch (sportType) {
                        case SPORT_SOCCER:
                            imageResource = R.drawable.ic_penalty_kick_black_36dp;
                            break;
                        default:
                            imageResource = R.drawable.ic_7m_black_36dp;
                    }
                    break;
                case TYPE_PENALTY_MISSED:
                case TYPE_PENALTY_PARRIED:
                    switch (sportType) {
                        case SPORT_SOCCER:
                            imageResource = R.drawable.ic_penalty_kick_strikethrough_black_36dp;
                            break;
                        default:
                            imageResource = R.drawable.ic_7m_strikethrough_black_36dp;
                    }
                    break;
                case TYPE_TTO:
                    imageResource = R.drawable.ic_tto_black_36dp;
                    break;
                case TYPE_HALFTIME:
                    imageResource = R.drawable.ic_soccer_whistle_black_36dp;
                    break;
                case TYPE_END:
                    imageResource = R.drawable.ic_flag_black_36dp;
                    break;
                case TYPE_LINEUP:
                    imageResource = R.drawable.ic_soccer_lineup_black_36dp;
                    break;
                case TYPE_SWITCH:
                    imageResource = R.drawable.ic_switch_black_36dp;
                    break;
                case TYPE_TEXT_MESSAGE:
                    imageResource = R.drawable.ic_sms_black_36dp;
                    break;
            }
            typeIcon.setImageResource(imageResource);

            // Unprocessed, sending and error entries all show the uploading indicator; a sent
            // entry shows the uploaded mark only while the ticker is live.
            switch (TickerEvent.Status.valueOf(CalendarUtils.toStringOrNull(item.get("status")))) {
                case STATUS_NONE:
                    view.findViewById(R.id.liveticker_uploading).setVisibility(View.GONE);
                    view.findViewById(R.id.liveticker_uploaded).setVisibility(View.GONE);
                    break;
                case STATUS_UNPROCESSED:
                case STATUS_SENDING:
                case STATUS_ERROR:
                    view.findViewById(R.id.liveticker_uploading).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.liveticker_uploaded).setVisibility(View.GONE);
                    break;
                case STATUS_SENT:
                    view.findViewById(R.id.liveticker_uploading).setVisibility(View.GONE);
                    view.findViewById(R.id.liveticker_uploaded).
                            setVisibility(activity.isLive() ? View.VISIBLE : View.GONE);
                    break;
            }
            // hide delete button for old entries and when not live
            boolean delete = Integer.valueOf(CalendarUtils.toStringOrNull(item.get("category"))) >=
                        activity.getCurrentPeriod() && activity.isLive();
            if (delete) {
                view.findViewById(R.id.liveticker_delete).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.liveticker_delete).setVisibility(View.GONE);
            }
            TextView contentView = view.findViewById(R.id.content);
            contentView.setText(content);
        }
        // Both branches set a color because recycled views would otherwise keep the previous row's
        // background; even rows get the table color.
        if (position%2 == 0) {
            view.setBackgroundColor(context.getResources().getColor(R.color.table));
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
        return view;
    }
}
