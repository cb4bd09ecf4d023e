/*
 * Sets the layout and the data file key before calling the superclass onCreate, swaps in the
 * qualification groups the caller passed, selects the requested group, and then builds the
 * navigation and loads the data. Its state comes from DefaultSettings.getDefault, and a
 * SecondaryPagerAdapter supplies the pages.
 */
package de.renritia.activity;

import android.os.Bundle;

import java.util.Arrays;

import app.display.AppState;
import app.display.DefaultSettings;
import app.fragments.MainPagerAdapter;
import app.fragments.SecondaryPagerAdapter;
import app.model.TeamGroup;
import app.navigation.NavigationHelper;
import app.squad.TeamTabsActivity;
import de.tvoppum.app.R;

/**
 * The second team screen: standings, results and schedule of the qualification groups, with its
 * own state and data file. It opens on the qualification the drawer names.
 */
public class QualificationActivity extends TeamTabsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutResId = R.layout.activity_main;
        prefKey = "QualificationController";
        super.onCreate(savedInstanceState);

        TeamGroup[] qualifications = (TeamGroup[]) getIntent().getSerializableExtra(getPackageName() + ".qualifications");
        // Without the extra, the state keeps the groups it already holds.
        if (qualifications != null) {
            getState().teams = qualifications;
        }
        String qualificationID = getIntent().getStringExtra(getPackageName() + ".qualificationID");
        // indexOf gives -1 for an unknown or missing ID, and max turns that into the first group.
        // With IDs [a, b], "b" gives 1 and "c" gives 0.
        getState().currentTeamIndex = Math.max(0, Arrays.asList(TeamGroup.groupIds(getState().teams)).indexOf(qualificationID));
        setupTeamNavigation();
        refreshData(true);
    }

    @Override
    public AppState getState() {
        return DefaultSettings.getDefault();
    }

    @Override
    protected MainPagerAdapter createPagerAdapter() {
        return new SecondaryPagerAdapter(getSupportFragmentManager());
    }

    @Override
    protected String[] getFavoriteAwareTeamNames() {
        // The plain team names serve here as the favourite-aware names.
        return getTeamNames();
    }

    @Override
    protected int getDrawerSelectedId() {
        return R.id.action_qualification;
    }

    @Override
    protected NavigationHelper getNavigationHelper() {
        return new NavigationHelper(getSupportActionBar());
    }
}
