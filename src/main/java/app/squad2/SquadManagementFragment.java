/*
 * Builds the management overview screen. It loads the club management data from the shared app
 * settings and shows up to four section buttons, for the board, the extended board, the referees
 * and the gyms, plus a list of description entries. Each button is visible only when its section
 * has data. Its label comes from a title in the data when one is set, and from a string resource
 * otherwise. The squad and view fields that every method reads belong to the base squad fragment
 * this class overrides.
 */
package app.squad2;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.tvoppum.app.R;

import app.display.AppSettings;
import app.fragments.SquadFragment;
import app.model.ManagementContact;
import app.model.ClubManagement;

public class SquadManagementFragment extends SquadFragment<ClubManagement>
{
    /**
     * A non-empty board title overrides the label; otherwise the label depends on whether an
     * extended board exists.
     */
    private String getOverallText()
    {
        if(squad != null && !TextUtils.isEmpty(squad.boardTitle))
        {
            return squad.boardTitle;
        }

        // Uses the executive wording when an extended board exists, otherwise the overall wording.
        return getString(hasExtended() ? R.string.management_executive : R.string.management_overall);
    }

    /**
     * Same pattern as the other title getters: a non-empty title from the data wins, and a null
     * squad or an empty title falls back to the string resource.
     */
    private String getExtendedText()
    {
        if(squad != null && !TextUtils.isEmpty(squad.extendedBoardTitle))
        {
            return squad.extendedBoardTitle;
        }

        return getString(R.string.management_extended);
    }

    private String getGymsText()
    {
        if(squad != null && !TextUtils.isEmpty(squad.gymsTitle))
        {
            return squad.gymsTitle;
        }

        return getString(R.string.management_gyms);
    }

    /**
     * Each has-check treats a null squad as having no section, so the matching button is hidden.
     */
    private boolean hasOverall()
    {
        return squad != null && squad.hasBoard();
    }

    private boolean hasExtended()
    {
        return squad != null && squad.hasExtendedBoard();
    }

    private boolean hasGyms()
    {
        return squad != null && squad.hasGyms();
    }

    private boolean hasReferees()
    {
        return squad != null && squad.hasReferees();
    }

    private String getRefereesText()
    {
        if(squad != null && !TextUtils.isEmpty(squad.refereesTitle))
        {
            return squad.refereesTitle;
        }

        return getString(R.string.management_referees);
    }

    @Override
    protected void updateSections()
    {
        // The buttons map in order to the board, extended board, referees and gyms.
        View btn1 = view.findViewById(R.id.squad_button1);
        View btn2 = view.findViewById(R.id.squad_button2);
        View btn3 = view.findViewById(R.id.squad_button3);
        View btn4 = view.findViewById(R.id.squad_button4);

        //set visibility
        btn1.setVisibility(hasOverall()? View.VISIBLE : View.GONE);
        // Labels and icons below are set for all four buttons, whatever their visibility.
        btn2.setVisibility(hasExtended()? View.VISIBLE : View.GONE);
        btn3.setVisibility(hasReferees()? View.VISIBLE : View.GONE);
        btn4.setVisibility(hasGyms()? View.VISIBLE : View.GONE);
    
        //set texts
        //btn1 - overall
        ((TextView)btn1.findViewById(R.id.squad_button1_link)).setText(getOverallText());
    
        //set icon
        ((ImageView)btn1.findViewById(R.id.squad_button1_icon)).setImageResource(R.drawable.ic_circled_administrator_black_36dp);

        //btn2 - extended
        ((TextView)btn2.findViewById(R.id.squad_button2_link)).setText(getExtendedText());
    
        //set icon
        ((ImageView)btn2.findViewById(R.id.squad_button2_icon)).setImageResource(R.drawable.ic_circled_user_black_36dp);

        //btn3 - referees
        ((TextView)btn3.findViewById(R.id.squad_button3_link)).setText(getRefereesText());
    
        //set icon
        ((ImageView)btn3.findViewById(R.id.squad_button3_icon)).setImageResource(R.drawable.ic_soccer_whistle_black_36dp);

        //btn4 - gyms
        //set link
        ((TextView)btn4.findViewById(R.id.squad_button4_link)).setText(getGymsText());
    
        //set icon
        ((ImageView)btn4.findViewById(R.id.squad_button4_icon)).setImageResource(R.drawable.ic_location_on_black_36dp);
    }
    
    /**
     * Reads the management data from the app settings singleton.
     */
    @Override
    public ClubManagement loadSquad()
    {
      return AppSettings.getInstance().management;
    }

    @Override
    public void initViews(LayoutInflater inflater)
    {
        super.initViews(inflater);
        // Refreshes the view once the base initialization has run.
        updateView(true);
    }
    
    @Override
    protected void updateSeparators()
    {
        // Clearing first keeps repeated calls from stacking duplicate entries.
        ViewGroup container = view.findViewById(R.id.squad_descriptions);
        container.removeAllViews();
        int index = 0;
        // Separators go only between entries, so three descriptions yield text, separator, text,
        // separator, text: five views in all. The loop expects squad to be non-null.
        for(ManagementContact entry : squad.descriptions)
        {
            if(index > 0)
            {
                container.addView(getLayoutInflater().inflate(R.layout.fragment_squad_base_description_separator, container, false));
            }

            TextView textView = (TextView)getLayoutInflater().inflate(R.layout.fragment_squad_base_description, container, false);
            // The title and text both go into this one view through setSectionText.
            setSectionText(textView, entry.title, entry.text);
            container.addView(textView);
            index++;
        }
    }
}
