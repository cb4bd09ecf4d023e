package de.renritia.activity.management;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import de.renritia.activity.BaseDrawerActivity;
import de.tvoppum.app.R;

import app.display.AppSettings;
import app.fragments.LayoutFragment;
import app.model.ClubManagement;
import app.squad2.SquadManagementFragment;

/**
 * The club management screen of the drawer: the overview of AppSettings.management, whose four
 * buttons open the pager of their section in a ManagementPagerActivity.
 */
public class ManagementActivity extends BaseDrawerActivity
{
    @Override
    protected int getDrawerSelectedId()
    {
        return R.id.action_management;
    }

    /**
     * The section title from the settings replaces the activity title only when non-empty.
     */
    private void initTitle()
    {
        if (!TextUtils.isEmpty(AppSettings.getInstance().management_section_text))
        {
            setTitle(AppSettings.getInstance().management_section_text);
        }
    }

    @Override
    protected void reconfigure()
    {
        super.reconfigure();
        initTitle();
        // The overview reads the management data from the settings again.
        ((SquadManagementFragment)getSupportFragmentManager().findFragmentById(R.id.container)).updateView(true);
    }

    /**
     * Click handler of the four overview buttons: the button's id names the section, its link text
     * becomes the pager's title.
     */
    public void OnClickManagement(View view)
    {
        ClubManagement management = AppSettings.getInstance().management;
        if (management == null)
        {
            return;
        }

        Intent intent = new Intent(this, ManagementPagerActivity.class);
        intent.putExtra(getPackageName() + ".squad", management);
        intent.putExtra("section", view.getId());
        intent.putExtra("title", ((TextView)view.findViewWithTag("link")).getText().toString());
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_management);
        initTitle();

        // Only on first creation; after a restore the fragment manager already holds the overview.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, LayoutFragment.create(SquadManagementFragment.class, R.layout.fragment_squad_management, 0))
                    .commit();
        }
    }
}
