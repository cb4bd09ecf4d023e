/*
 * Builds one pager page for a gym. onCreate takes the gym from the base item and hands its image
 * to the image base class. onCreateView then fills in the title, subtitle, description and
 * address, and makes the address row start navigation. The description and address become small
 * HTML strings that Html.fromHtml renders. A missing gym leaves the inflated layout unbound.
 */
package app.squad2;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.tvoppum.app.R;

import app.calendar.CalendarUtils;
import app.calendar.DebugLog;
import app.fragments.ImagePageFragment;
import app.model.Gym;

/**
 * Detail page for one gym, showing its image, title, description and a clickable address.
 */
public class GymDetailFragment extends ImagePageFragment
{
    /**
     * Set in onCreate from the base item. When it is null, every builder returns early and the
     * page shows only the base layout.
     */
    protected Gym gym;

    /**
     * Skips null or empty text. Otherwise it wraps the text in one paragraph and turns line breaks
     * into br tags, so "Main St 1\nTown" becomes <p>Main St 1<br />Town</p>.
     */
    private void appendParagraph(StringBuilder builder, String text)
    {
      if(TextUtils.isEmpty(text))
      {
        return;
      }
      builder.append(String.format(CalendarUtils.getDefaultLocale(), "<p>%s</p>", text.replaceAll("\\r?\\n", "<br />")));
    }

    /**
     * Returns null only without a gym; otherwise at least a no-info paragraph.
     */
    private String buildAddressHtml()
    {
        if(gym == null)
        {
            return null;
        }

        StringBuilder text = new StringBuilder();

        // The address is formatted with newline separators, so each part lands on its own line
        // inside the paragraph.
        if (gym.address != null && ! gym.address.isEmpty())
        {
          appendParagraph(text, gym.address.format("\n", false, false));
        }

        if (text.length() == 0)
        {
          text.append("<p>");
          text.append(getString(R.string.player_no_info));
          text.append("</p>");
        }
        return text.toString();
    }

    private String buildInfoHtml()
    {
        if(gym == null)
        {
            return null;
        }

        StringBuilder text = new StringBuilder();
        // Only the description feeds the info text, so a missing or empty description falls
        // through to the no-info paragraph.
        appendParagraph(text, gym.description);

        if (text.length() == 0)
        {
          text.append("<p>");
          text.append(getString(R.string.player_no_info));
          text.append("</p>");
        }
        return text.toString();
    }

    private void openAddress(View view)
    {
      // The activity is checked because navigation needs it and the fragment may no longer be
      // attached when the row is tapped.
      if(gym == null || gym.address == null || gym.address.isEmpty() || getActivity() == null)
      {
        return;
      }
      CalendarUtils.openNavigation(getActivity(), gym.address);
    }

    /**
     * Called only after the gym check in onCreateView, so neither builder returns null here.
     */
    private void bindGymDetails()
    {
      ((TextView)rootView.findViewById(R.id.squad_gym_info)).setText(Html.fromHtml(buildInfoHtml()));
      ((TextView)rootView.findViewById(R.id.squad_gym_address)).setText(Html.fromHtml(buildAddressHtml()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      // The gym must be taken from the item before the image base class needs the photo.
      gym = (Gym)item;
      if(gym != null)
      {
        this.photo = gym.image;
      }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Without a gym the base layout is returned unbound.
        if(gym == null)
        {
            return rootView;
        }

        DebugLog.log(this, "onCreateView", "Creating fragment for gym " + gym.title);

        //init views
        TextView title = rootView.findViewById(R.id.squad_gym_title);
        TextView subtitle = rootView.findViewById(R.id.squad_gym_subtitle);
        title.setText(gym.title);
        subtitle.setText(gym.subtitle);
        // An empty subtitle collapses its view so that it takes no space.
        subtitle.setVisibility(TextUtils.isEmpty(gym.subtitle)? View.GONE : View.VISIBLE);

        //init description views (text)
        bindGymDetails();
        // The whole address row is the click target, and openAddress repeats the null checks at
        // tap time.
        rootView.findViewById(R.id.squad_gym_address_row).setOnClickListener(this::openAddress);

        return rootView;
    }
    
    /**
     * Gym images are cropped to fit the image view.
     */
    @Override
    protected boolean shouldCrop()
    {
        return true;
    }
    
    @Override
    protected int getImageId()
    {
      return R.id.squad_member_image;
    }

    @Override
    protected int getPlaceholderRes()
    {
      return R.drawable.no_location;
    }
}
