/*
 * Shows the configured sponsors as pages of a pager, one sponsor per page, with a logo, text and a
 * floating actions menu for the sponsor's links. The activity hosts a SponsorsFragment that is
 * added once to R.id.container, and its pages are SponsorPageFragments. Each page sets its actions
 * menu's view id to the page position, and the click handlers read that id from a button's parent
 * to index the fragment's items. An optional sponsorId extra chooses the starting page by matching
 * a sponsor's logo.
 */
package de.renritia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import de.tvoppum.app.R;

import app.calendar.CalendarUtils;
import app.display.AppSettings;
import app.display.BackgroundImages;
import app.fragments.LayoutFragment;
import app.fragments.PagerFragment;
import app.model.Sponsor;

public class SponsorsActivity extends BaseDrawerActivity implements View.OnClickListener
{
    @Override
    protected int getDrawerSelectedId()
    {
        return R.id.action_sponsors;
    }

    /**
     * Looks the fragment up on every call instead of keeping a reference, so the instance restored
     * after recreation is the one found.
     */
    private SponsorsFragment sponsorsFragment()
    {
        return ((SponsorsFragment)getSupportFragmentManager().findFragmentById(R.id.container));
    }

    /**
     * After the base drawer update, it reapplies title and watermark and rebuilds the pager from
     * the current sponsor list.
     */
    @Override
    protected void reconfigure()
    {
        super.reconfigure();
        initWatermark();
        sponsorsFragment().updatePager();
    }

    /**
     * Uses sponsors_section_text as the title when it is non-empty, otherwise leaves the title as
     * it is; the watermark comes from sponsors_background_image.
     */
    @Override
    protected void initWatermark()
    {
        if (!TextUtils.isEmpty(AppSettings.getInstance().sponsors_section_text))
        {
            setTitle(AppSettings.getInstance().sponsors_section_text);
        }

        BackgroundImages.applyImage(this, R.id.watermark, AppSettings.getInstance().getTeamBackground(AppSettings.getInstance().sponsors_background_image));
    }

    /**
     * Handler for a button in a page's actions menu. The page index is the parent's id, which
     * onCreateView set to the page position; a button on page 3, for example, has a parent with id
     * 3, so items[3].openLink runs. A parent without an id falls back to the tagged menu below the
     * grandparent, and when no id is found nothing opens.
     */
    @Override
    public void onClick(View v)
    {
        int id = -1;
        View view = (View)v.getParent();
        if (view != null)
        {
            if (view.getId() != View.NO_ID)
            {
                id = view.getId();
            }
            else
            {
                // Fall back to the actions menu found below the grandparent
                View actionsMenu = ((View)view.getParent()).findViewWithTag("ActionsMenu");
                if (actionsMenu != null)
                {
                    id = actionsMenu.getId();
                }
            }
        }

        if (id == -1)
        {
            return;
        }

        sponsorsFragment().items[id].openLink(this);
    }

    /**
     * Reads the page index straight from the parent id, like onClick without the fallback, and
     * opens that sponsor's second link.
     */
    public void onClickFacebook(View v)
    {
        sponsorsFragment().items[((View)v.getParent()).getId()].openSecondLink(this);
    }

    /**
     * Opens the first link of the sponsor on the tapped page, found by the parent id.
     */
    public void onClickEmail(View v)
    {
        sponsorsFragment().items[((View)v.getParent()).getId()].openFirstLink(this);
    }

    /**
     * Opens the third link of the sponsor on the tapped page, found by the parent id.
     */
    public void onClickCall(View v)
    {
        sponsorsFragment().items[((View)v.getParent()).getId()].openThirdLink(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sponsors);

        // Empty when there is no intent, which the fragment treats the same as no selection.
        String sponsorId = (getIntent() != null ? getIntent().getStringExtra("sponsorId") : "");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initWatermark();

        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the earlier one together with its arguments.
        if (savedInstanceState == null)
        {
            Fragment fragment = LayoutFragment.create(SponsorsFragment.class, 0, R.menu.sponsors);
            fragment.getArguments().putString("sponsorId", sponsorId);
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    /**
     * When an existing instance is reused and the sponsorId read here is non-empty, the pager
     * moves to that sponsor and is rebuilt.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        String sponsorId = (getIntent() != null ? getIntent().getStringExtra("sponsorId") : "");
        if (!TextUtils.isEmpty(sponsorId))
        {
            sponsorsFragment().selectSponsor(sponsorId);
            sponsorsFragment().updatePager();
        }
    }

    /**
     * Home goes through onBackPressed instead of the base handling, so the drawer toggle is never
     * consulted here; with the drawer closed, that shows the exit toast or leaves.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public static class SponsorsFragment extends PagerFragment<Sponsor>
    {
        /**
         * Sets the pager position to the sponsor whose logo equals the id; with several matches
         * the last one wins, and with no match the position stays unchanged.
         */
        private void selectSponsor(String sponsorId)
        {
            Sponsor[] sponsors = getMembers();
            for (int i = 0; i < sponsors.length; ++i)
            {
                if (sponsors[i].logo.equals(sponsorId))
                {
                    position = i;
                }
            }
        }

        /**
         * Pages are read from AppSettings on demand, so a reconfigure picks up a changed sponsor
         * list.
         */
        @Override
        protected Sponsor[] getMembers()
        {
            return AppSettings.getInstance().sponsors;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            if ((getArguments() != null) && (!TextUtils.isEmpty(getArguments().getString("sponsorId"))))
            {
                selectSponsor(getArguments().getString("sponsorId"));
            }

            // The sponsor section visit is counted only on first creation, not when the fragment
            // is restored.
            if (savedInstanceState == null)
            {
                CalendarUtils.countSponsorSectionClick();
            }
        }

        @Override
        protected PagerFragment<Sponsor>.PageAdapter createPagerAdapter()
        {
            return (new SponsorPagerAdapter(getChildFragmentManager()));
        }

        /**
         * Every page uses the same fragment class and the fragment_sponsor layout.
         */
        private class SponsorPagerAdapter extends PagerFragment<Sponsor>.PageAdapter
        {
            SponsorPagerAdapter(FragmentManager fm)
            {
                super(fm);
            }

            @Override
            protected Class<? extends PagerFragment.PageFragment> getPageClass(int position)
            {
                return (SponsorPageFragment.class);
            }

            @Override
            protected int getLayoutRes(int position)
            {
                return (R.layout.fragment_sponsor);
            }
        }
    }

    public static class SponsorPageFragment extends PagerFragment.PageFragment
    {
        /**
         * Loads the image named after the sponsor's name plus ".png" into the view given by
         * getImageId().
         */
        private void loadLogo()
        {
            Sponsor sponsor = (Sponsor)item;
            PagerFragment.setupImage(SponsorPageFragment.this, rootView, getImageId(), sponsor.name + ".png", null, screenSize, false);
        }

        /**
         * Sets the menu id to the page position for the click handlers, hides each action whose
         * link is empty, switches to black icons when the action bar color is light, and fills in
         * the texts. The description shows the website field. The URL text keeps the part before
         * the first '|', so "a|b" shows "a"; a null link leaves the text unchanged.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            Sponsor sponsor = (Sponsor)item;

            FloatingActionsMenu actionsMenu = (FloatingActionsMenu)view.findViewWithTag("ActionsMenu");
            actionsMenu.setId(position);

            if (TextUtils.isEmpty(sponsor.secondLink))
                actionsMenu.findViewById(R.id.sponsor_action_facebook).setVisibility(View.GONE);

            if (TextUtils.isEmpty(sponsor.link))
                actionsMenu.findViewById(R.id.sponsor_action_www).setVisibility(View.GONE);

            if (TextUtils.isEmpty(sponsor.thirdLink))
                actionsMenu.findViewById(R.id.sponsor_action_call).setVisibility(View.GONE);

            if (TextUtils.isEmpty(sponsor.firstLink))
                actionsMenu.findViewById(R.id.sponsor_action_email).setVisibility(View.GONE);

            if (getResources().getBoolean(R.bool.actionbar_color_light))
            {
                ((FloatingActionButton)actionsMenu.findViewById(R.id.sponsor_action_facebook)).setIcon(R.drawable.ic_facebook_black_36dp);
                ((FloatingActionButton)actionsMenu.findViewById(R.id.sponsor_action_www)).setIcon(R.drawable.ic_public_black_36dp);
                ((FloatingActionButton)actionsMenu.findViewById(R.id.sponsor_action_call)).setIcon(R.drawable.ic_call_black_36dp);
                ((FloatingActionButton)actionsMenu.findViewById(R.id.sponsor_action_email)).setIcon(R.drawable.ic_email_black_36dp);
            }

            loadLogo();

            TextView tvDesc = view.findViewById(R.id.sponsor_description);
            TextView tvUrl = view.findViewById(R.id.sponsor_url);

            tvDesc.setText(sponsor.website);

            if (sponsor.link != null)
            {
                tvUrl.setText(sponsor.link.split("\\|")[0]);
            }

            return (view);
        }

        /**
         * Loads the logo again each time the page is shown.
         */
        @Override
        protected void onShown()
        {
            loadLogo();
        }

        @Override
        protected int getImageId()
        {
            return (R.id.sponsor_image);
        }
    }
}
