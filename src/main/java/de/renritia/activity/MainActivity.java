package de.renritia.activity;

import android.os.Bundle;
import android.view.Menu;

import app.display.AppState;
import app.fragments.MainPagerAdapter;
import app.navigation.NavigationHelper;
import app.squad.TeamTabsActivity;
import de.tvoppum.app.R;

/**
 * The launcher: the team screen over the club's teams, with the team last chosen.
 */
public class MainActivity extends TeamTabsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutResId = R.layout.activity_main;
        // The data is kept in the file the calendar worker reads when it does not download.
        prefKey = "DataController";
        super.onCreate(savedInstanceState);

        getState().currentTeamIndex = preferences.getInt(getString(R.string.save_selected_navigation_item), 0);
        setupTeamNavigation();
        refreshData(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.team_tabs, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public AppState getState() {
        return AppState.getInstance();
    }

    @Override
    protected MainPagerAdapter createPagerAdapter() {
        return new MainPagerAdapter(getSupportFragmentManager());
    }

    @Override
    protected int getDrawerSelectedId() {
        return R.id.action_teams;
    }

    @Override
    protected NavigationHelper getNavigationHelper() {
        return new NavigationHelper(getSupportActionBar());
    }
}
