/*
 * Same pages as MainPagerAdapter, but the page count comes from DefaultSettings.getDefault()
 * instead of the shared AppState.
 */
package app.fragments;

import androidx.fragment.app.FragmentManager;

import app.display.AppState;
import app.display.DefaultSettings;

public class SecondaryPagerAdapter extends MainPagerAdapter {

    public SecondaryPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    protected AppState getState() {
        return DefaultSettings.getDefault();
    }
}
