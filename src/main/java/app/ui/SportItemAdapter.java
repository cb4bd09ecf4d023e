/*
 * Shared base for the sport list adapters: each entry string is split into a display name and a
 * SportType, the name is stripped of the localized sport label, and an icon is chosen only when
 * the app covers multiple sports. Subclasses handle inflation and call bindSportView with their
 * own icon color and hiding choices.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.renritia.activity.Application;
import de.tvoppum.app.R;

import app.calendar.CalendarUtils;
import app.model.GlobalSportType;
import app.model.SportType;

/**
 * Provide a view for a sport: an icon and a title.
 */
class SportItemAdapter extends ArrayAdapter<String> {

    LayoutInflater inflater;
    /**
     * Backs both getCount and bindSportView, so each position indexes directly into this array.
     */
    String[] sportNames;

    SportItemAdapter(Context context, int resource, String[] sportNames) {
        super(context, resource, sportNames);
        this.sportNames = sportNames;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Fills the title and image views of root for one entry; useBlackIcons picks black or white
     * sport icons, and hideEmpty removes the image when no icon applies.
     */
    void bindSportView(View root, int position, boolean useBlackIcons, boolean hideEmpty) {
        // entries have the form "name|SPORT_TYPE"
        String[] columns = sportNames[position].split("\\|");
        SportType sportType = SportType.SPORT_NONE;
        // A missing, empty or literal "null" type part leaves SPORT_NONE; any other value must be
        // an exact SportType constant name.
        if(columns.length > 1 && !columns[1].equals("") && !columns[1].equals("null")) {
            sportType = SportType.valueOf(columns[1]);
        }
        String name = columns[0];
        // The sports string array is indexed by the enum ordinal, so its order must follow
        // SportType. replaceAll treats the label as a regular expression, and trim removes the
        // spaces left behind.
        String sportName = name.replaceAll(Application.getInstance()
                .getResources().getStringArray(R.array.sports)[sportType.ordinal()], "").trim();
        TextView title = ((TextView) root.findViewById(R.id.title));
        title.setText(sportName);
        ImageView image = root.findViewById(R.id.image);
        // In single-sport setups the image is hidden entirely, so titles alone identify the
        // entries.
        if (CalendarUtils.getSportType() == GlobalSportType.GLOBAL_SPORT_MULTIPLE) {
            int imageId = android.R.color.transparent;
            // An entry whose remaining name equals the favorites label gets a star instead of a
            // sport icon.
            if (Application.getInstance().getString(R.string.list_favorites).equals(sportName)) {
                imageId = R.drawable.ic_star_black_36dp;
            } else {
                switch (sportType) {
                    case SPORT_NONE:
                        break;
                    case SPORT_HANDBALL:
                        if (useBlackIcons) {
                            imageId = R.drawable.handball_icon_black_36dp;
                        } else {
                            imageId = R.drawable.handball_icon_white_36dp;

                        }
                        break;
                    case SPORT_SOCCER:
                        if (useBlackIcons) {
                            imageId = R.drawable.soccer_icon_black_36dp;
                        } else {
                            imageId = R.drawable.soccer_icon_white_36dp;
                        }
                        break;
                    default:
                }
            }
            image.setImageResource(imageId);
            //hide image if there is no icon when hideEmpty
            if((imageId == android.R.color.transparent) && hideEmpty) {
                image.setVisibility(View.GONE);
            } else {
                image.setVisibility(View.VISIBLE);
            }
        } else {
            image.setVisibility(View.GONE);
        }
    }

    /**
     * The count comes from the stored array rather than the superclass, matching the indices used
     * by bindSportView.
     */
    @Override
    public int getCount() {
        return sportNames.length;
    }

}
