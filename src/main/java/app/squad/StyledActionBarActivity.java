/*
 * Themes the activity from the stored UI style, installs the layout's toolbar as the support
 * action bar, and can slide that toolbar out of view while a list is dragged. setContentView fills
 * the shared toolbar, headerView and pager fields, so getSupportActionBar, enableActionBarAutoHide
 * and getHeaderHeight must only run after it. The auto-hide callback moves headerView during a
 * drag, settles it when the scroll ends, and keeps list top padding equal to the visible header
 * height. The lifecycle overrides report pause and resume to the Application and refresh when it
 * flags a refresh, and the broadcast helpers send action-only intents.
 */
package app.squad;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import app.calendar.CalendarUtils;
import app.calendar.DebugLog;
import app.display.AppSettings;
import app.display.BackgroundImages;
import app.display.PreferenceHelper;
import app.fragments.MainPagerAdapter;
import app.widget.ScrollableListView;

import de.renritia.activity.Application;
import de.renritia.widget.scrollable.Scrollable;
import de.renritia.widget.scrollable.ScrollViewCallbacks;
import de.tvoppum.app.R;

import androidx.appcompat.app.ActionBar;

public abstract class StyledActionBarActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Set only in setContentView; headerView falls back to the toolbar itself and pager stays null
     * when the layout has no pager view.
     */
    private Toolbar toolbar;
    private View headerView;
    private ViewPager pager;

    // Map orders to resource ids of light version drawables
    private final SparseIntArray iconMap = new SparseIntArray();
    {
        // Keys are menu item order values and values are the drawables that applyLightIcons swaps
        // in; an entry mapped to 0 still counts as present, so that order passes the lookup and is
        // never reported.
        iconMap.put(150, R.drawable.ic_view_list_black_36dp);
        iconMap.put(200, R.drawable.ic_refresh_black_36dp);
        iconMap.put(250, R.drawable.ic_local_library_black_36dp);
        iconMap.put(300, 0);
        iconMap.put(350, R.drawable.ic_star_black_36dp);
        iconMap.put(388, R.drawable.ic_action_qualification_light);
        iconMap.put(400, R.drawable.ic_settings_black_36dp);
        iconMap.put(500, R.drawable.ic_attach_money_black_36dp);
        iconMap.put(600, R.drawable.ic_action_handshake2_light);
        iconMap.put(700, R.drawable.ic_circled_user_black_36dp);
        iconMap.put(800, R.drawable.ic_qrcode_black_36dp);
        iconMap.put(900, R.drawable.ic_info_outline_black_36dp);
        iconMap.put(1100, R.drawable.ic_action_add_to_calendar_light);
        iconMap.put(1125, R.drawable.ic_action_remove_from_calendar_light);
        iconMap.put(1135, R.drawable.ic_action_stopwatch_light);
        iconMap.put(1150, R.drawable.ic_action_goalscorers_light);
        iconMap.put(1200, R.drawable.ic_share_black_36dp);
        iconMap.put(1250, R.drawable.ic_person_add_black_36dp);
        iconMap.put(1300, 0);
        iconMap.put(1400, R.drawable.ic_public_black_36dp);
        iconMap.put(1500, R.drawable.ic_public_black_36dp);
        iconMap.put(2100, R.drawable.ic_info_outline_black_36dp);
        iconMap.put(2200, R.drawable.ic_share_black_36dp);
        iconMap.put(3100, R.drawable.ic_swap_horiz_black_36dp);
        iconMap.put(4200, R.drawable.ic_refresh_black_36dp);
        iconMap.put(5100, R.drawable.ic_share_black_36dp);
        iconMap.put(5200, R.drawable.ic_public_black_36dp);
        iconMap.put(6200, R.drawable.ic_refresh_black_36dp);
        iconMap.put(7100, R.drawable.ic_chevron_left_black_36dp);
        iconMap.put(7150, R.drawable.ic_chevron_left_white_36dp);
        iconMap.put(7200, R.drawable.ic_chevron_right_black_36dp);
        iconMap.put(7250, R.drawable.ic_chevron_right_white_36dp);
        iconMap.put(8100, R.drawable.ic_refresh_black_36dp);
        iconMap.put(8200, R.drawable.ic_cloud_upload_black_36dp);
        iconMap.put(9100, R.drawable.ic_find_user_black_36dp);
        iconMap.put(9150, R.drawable.ic_find_user_female_black_36dp);
        iconMap.put(9600, R.drawable.ic_phone_contact_black_36dp);
        iconMap.put(9700, R.drawable.ic_directions_black_36dp);
        iconMap.put(10100, R.drawable.ic_refresh_black_36dp);
        iconMap.put(10200, R.drawable.ic_chevron_left_black_36dp);
        iconMap.put(10300, R.drawable.ic_chevron_right_black_36dp);
        iconMap.put(11100, R.drawable.ic_done_black_36dp);
        iconMap.put(11600, R.drawable.ic_done_black_36dp);
        iconMap.put(11700, R.drawable.ic_qrcode_black_36dp);
        iconMap.put(11750, R.drawable.ic_delete_black_36dp);
    }

    @Override
    public ActionBar getSupportActionBar() {
        // The super call returns null until setSupportActionBar has run inside setContentView, so
        // an early caller gets an error here instead of a null to dereference later.
        ActionBar actionBar = super.getSupportActionBar();

        if (actionBar == null) {
            throw new IllegalAccessError("Must call setContentView before getting action bar!");
        }

        return actionBar;
    }


    public void applyLightIcons(Menu menu) {
        // The same preference and resource test is repeated in onCreateOptionsMenu; icons change
        // only for the colored style on a light action bar, and any other combination leaves the
        // menu untouched.
        String uiStyles = PreferenceHelper.getString(getString(R.string.pref_key_ui_styles),
                getString(R.string.pref_default_ui_style));

        if (getResources().getBoolean(R.bool.actionbar_color_light) &&
                uiStyles.equals(getString(R.string.pref_entryValue_ui_style_colored))) {
            // Walks items by index in menu order and stops the whole walk at the first null item,
            // so later items keep their icons.
            for (int i = 0; i < menu.size(); i++) {
                MenuItem menuItem = menu.getItem(i);

                if (menuItem == null) {
                    return;
                }

                // The -1 default tells an unmapped order apart from a mapped one, including mapped
                // zeros; an unmapped order is reported through the Application instead of
                // throwing, so the menu still shows with its original icon.
                if (iconMap.get(menuItem.getOrder(), -1) != -1) {
                    menuItem.setIcon(iconMap.get(menuItem.getOrder()));
                } else {
                    // Report an exception
                    de.renritia.activity.Application.reportException(new Exception("Menu item with order " + menuItem.getOrder() + " in class " + this.getClass().getSimpleName() + " has no light version!"));
                }
            }

            // The dropdown icon exists only in some layouts, so the lookup is null-checked before
            // the black arrow is set.
            if (findViewById(R.id.spinner_dropdown_icon) != null) {
                ((ImageView) findViewById(R.id.spinner_dropdown_icon)).setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);


            }
        }
    }

    protected void initWatermark() {
        loadWatermark();
    }

    /**
     * Hook for screens that rebuild their content from a changed app state.
     */
    protected void reloadState() {
    }

    /**
     * Hook for screens that show a loading sponsor of their own.
     */
    protected void showLoadingSponsors() {
    }

    /**
     * Auto-hide applies only in landscape on screens that are not large; otherwise the method
     * returns without touching the list.
     */
    public void enableActionBarAutoHide(final ScrollableListView listView) {
        if (!CalendarUtils.isLandscape()) {
            return;
        }
        if (CalendarUtils.isLargeScreen()) {
            return;
        }

        // toolbar is assigned in setContentView, so reaching this point without it means the
        // content view was never set.
        if (toolbar == null) {
            throw new IllegalStateException("SetContentView must have been called in order to enable auto-hiding toolbar");
        }

        DebugLog.log(this, "enableActionBarAutoHide", "Enabling...");


        // Starts the list below the full header so the first rows are not covered before any
        // scrolling happens.
        listView.setTopPadding(getHeaderHeight());

        listView.setScrollViewCallbacks(new ScrollViewCallbacks() {
            // State shared across one drag: the header translation when the drag began, the scroll
            // position it began at, and how many drag events have arrived.
            float startTranslationY;
            int baseTrans;
            int scrollCounter;

            @Override
            public void onScrollEnded(Scrollable.ScrollState scrollState) {
                baseTrans = 0;

                if (headerView == null || toolbar == null) {
                    return;
                }

                int height = toolbar.getHeight();
                float currentTransY = headerView.getTranslationY();

                // DOWN always reveals the header. UP hides it if the drag was short (fewer than 5
                // events) or if the header is already at least half hidden while the scroll is
                // past a third of the toolbar height; with height 100, a translation of -60 and a
                // scroll of 0 hide it, while a translation of -30 after 8 events shows it again.
                if (scrollState == Scrollable.ScrollState.DOWN) {
                    showHeader();
                } else if (scrollState == Scrollable.ScrollState.UP) {
                    if ((currentTransY <= -height / 2 && listView.getCurrentScrollY() > -height / 3)
                            || scrollCounter < 5) {
                        hideHeader();
                    } else {
                        showHeader();
                    }

                } else {
                    // Fix position after showing or hiding
                    if (isHeaderShown() || isHeaderHidden()) {
                        // Fix translation of the header view relative to the current state and set the
                        // list top padding
                        updateListOffsets(isHeaderShown());
                    } else {
                        // Neither "completely hidden" nor shown. Show the header
                        showHeader();
                    }
                }
            }

            @Override
            public void onScrollStarted() {
            }

            @Override
            public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
                // Only drag events move the header; scroll changes without a finger down leave it
                // for onScrollEnded to settle.
                if (!dragging) {
                    return;
                }

                int height = toolbar.getHeight();
                int viewScrollY = scrollY + height;  // The scrollY starts at 0. So without adding the height of the toolbar as offset, the toolbar would get hidden from the scroll event
                float currentHeaderTransY = headerView.getTranslationY();

                // The first event of a drag records its start position and the header's start
                // translation, so movement is measured from there and the header does not jump to
                // match the absolute scroll.
                if (firstScroll) {
                    scrollCounter = 1;
                    startTranslationY = currentHeaderTransY;

                    // Remember the very first Y coordinate of the scrolling to avoid unwanted jumps
                    // of the toolbar
                    baseTrans = viewScrollY;
                } else {
                    scrollCounter++;
                }

                float headerTransY;
                // Example with toolbar height 100: shown header (start 0), baseTrans 150, now 190
                // gives -(190-150) = -40, clamped to -100..0. Hidden header (start -100),
                // baseTrans 300, now 260 gives -100-(-40) = -60. Other direction and state pairs
                // keep the current translation.
                if (viewScrollY > baseTrans && startTranslationY >= 0) {
                    headerTransY = Math.min(0, Math.max(-height, -(viewScrollY - baseTrans)));
                } else if (viewScrollY < baseTrans && startTranslationY <= -height) {
                    headerTransY = Math.min(0, Math.max(-height, -height - (viewScrollY - baseTrans)));
                } else {
                    headerTransY = currentHeaderTransY;
                }

                // Cancelling first stops a running show or hide animation from overwriting the
                // translation set for this drag step.
                ViewCompat.animate(headerView).cancel();
                headerView.setTranslationY(headerTransY);

                DebugLog.log(this, "onScrollChanged", "firstScroll: " + firstScroll +
                        " - baseTrans: " + baseTrans +
                        " - scroll: " + viewScrollY +
                        " - headerTransY: " + headerTransY);

                int headerViewHeight = getHeaderHeight();

                DebugLog.log(this, "onScrollChanged", "headerViewHeight: " + headerViewHeight);

                // Top padding follows the visible part of the header: with a header height of 160
                // and a translation of -40, the list is padded by 120.
                listView.setTopPadding((int) (headerViewHeight + headerTransY));
            }

            private void showHeader() {
                // The 200 ms animation is started only when the header is not already in place,
                // but the list offsets are updated in every case.
                if (headerView.getTranslationY() != 0) {
                    ViewCompat.animate(headerView).cancel();
                    ViewCompat.animate(headerView).translationY(0).setDuration(200).start();
                }
                updateListOffsets(true);
            }

            private void hideHeader() {
                float headerTransY = headerView.getTranslationY();
                float newTransY = -toolbar.getHeight();

                if (headerTransY != newTransY) {
                    ViewCompat.animate(headerView).cancel();
                    ViewCompat.animate(headerView).translationY(newTransY).setDuration(200).start();
                }

                updateListOffsets(false);
            }

            private void updateListOffsets(final boolean headerShown) {
                int headerHeight = getHeaderHeight();
                int toolbarHeight = toolbar.getHeight();
                // Shown keeps the full header height as padding; hidden subtracts the toolbar, so
                // a 160 header over a 100 toolbar pads by 60.
                int viewsPadding = headerHeight - (headerShown ? 0 : toolbarHeight);

                listView.setTopPadding(viewsPadding);

                // Only a MainPagerAdapter learns the header offset; any other adapter, or no
                // pager, updates just the list passed in.
                if (pager != null && pager.getAdapter() instanceof MainPagerAdapter) {
                    ((MainPagerAdapter) pager.getAdapter()).setHeaderOffset(headerShown ? 0 : toolbarHeight);

                    // Update the lists on the pages that are not currently shown
                    if (pager.getCurrentItem() != 0) {
                        // Pages 0, 1 and 2 are the standings, results and schedule lists; each
                        // page other than the current one is set to the same padding and keeps its
                        // first visible row at that offset, so switching tabs shows no jump.
                        ScrollableListView listTabStandings = findViewById(R.id.standings_list);
                        if (listTabStandings != null) {
                            listTabStandings.setSelectionFromTop(listTabStandings.getFirstVisiblePosition(), viewsPadding);
                            listTabStandings.setTopPadding(viewsPadding);
                        }
                    }

                    if (pager.getCurrentItem() != 1) {
                        ScrollableListView listTabResults = findViewById(R.id.results_list);
                        if (listTabResults != null) {
                            listTabResults.setSelectionFromTop(listTabResults.getFirstVisiblePosition(), viewsPadding);
                            listTabResults.setTopPadding(viewsPadding);
                        }
                    }

                    if (pager.getCurrentItem() != 2) {
                        ScrollableListView listTabScheduleWeek = findViewById(R.id.schedule_list);
                        if (listTabScheduleWeek != null) {
                            listTabScheduleWeek.setSelectionFromTop(listTabScheduleWeek.getFirstVisiblePosition(), viewsPadding);
                            listTabScheduleWeek.setTopPadding(viewsPadding);
                        }
                    }
                }
            }

            private boolean isHeaderShown() {
                return headerView.getTranslationY() == 0;
            }

            private boolean isHeaderHidden() {
                // Exact float comparison with the negated toolbar height, the value hideHeader
                // animates to, so a header stopped partway counts as neither shown nor hidden.
                return headerView.getTranslationY() == -toolbar.getHeight();
            }
        });
    }

    public int getHeaderHeight() {
        // Needs headerView, so it must run after setContentView.
        View viewShadow = headerView.findViewWithTag("viewShadow");

        // Before layout the height reads 0; a dimension-based estimate is used, the larger one
        // when a list header tag is present, minus the tab strip height when no tab strip tag is
        // found. Once measured, the shadow view's height is subtracted because it draws below the
        // header and should not push the list down.
        int headerViewHeight = headerView.getHeight();
        // Header height may be 0 at this moment
        if (headerViewHeight == 0) {
            // Just give a "fake" height for the listviews to avoid jumps of the toolbar
            // when the layout has not been built completely
            headerViewHeight = (int) (headerView.findViewWithTag("listHeader") != null ?
                    getResources().getDimension(R.dimen.height_actionBarWithPagerTabStripAndListHeader) :
                    getResources().getDimension(R.dimen.height_actionBarWithPagerTabStrip));

            // If the tabstip is not included in the header view, we have to subtract the size of the tabstrip
            if (headerView.findViewWithTag("tabStrip") == null) {
                headerViewHeight -= getResources().getDimension(R.dimen.height_pagertabstrip);
            }
        } else {
            // Header height is known => subtract the shadow view height
            headerViewHeight -= viewShadow != null ? viewShadow.getHeight() : 0;
        }

        return headerViewHeight;
    }

    protected void refresh() {
        // Refreshing activities if requested
        broadcastRefresh();
    }

    protected void loadWatermark() {
        BackgroundImages.loadImage(this, R.id.watermark,
                AppSettings.getInstance().getTeamBackground(
                        AppSettings.getInstance().background_image));
    }

    /**
     * Use this method in order to send a Broadcast to all running activities telling them
     * that a setting has changed.
     */
    protected void broadcastSettingChanged(String key, String newValue) {
        // The setting key becomes the extra name and the new value its string, one pair per
        // broadcast.
        Intent intent = new Intent("de.renritia.APP_SETTINGS_CHANGED");

        intent.putExtra(key, newValue);
        sendBroadcast(intent);
    }

    /**
     * Use this method in order to send a Broadcast to all running activities and make them reconfigure.
     */
    protected void broadcastReconfigure() {
        Intent intent = new Intent("de.renritia.RECONFIGURE_ACTIVITIES");
        sendBroadcast(intent);
    }

    /**
     * Use this method in order to send a Broadcast to all running activities and make them recreate.
     */
    protected void broadcastRecreate() {
        Intent intent = new Intent("de.renritia.RECREATE_ACTIVITIES");
        sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Switching uiStyles
        String uiStyles = PreferenceHelper.getString(getString(R.string.pref_key_ui_styles),
                getString(R.string.pref_default_ui_style));

        // The theme must be set before super.onCreate and before any layout is inflated, or the
        // views would use the manifest theme; styles other than colored keep that theme.
        if (uiStyles.equals(getString(R.string.pref_entryValue_ui_style_colored))) {
            if (getResources().getBoolean(R.bool.actionbar_color_light)) {
                setTheme(R.style.AppThemeColoredLight);
            } else {
                setTheme(R.style.AppThemeColoredDark);
            }
        }

        super.onCreate(savedInstanceState);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        String uiStyles = PreferenceHelper.getString(getString(R.string.pref_key_ui_styles),
                getString(R.string.pref_default_ui_style));

        if (getResources().getBoolean(R.bool.actionbar_color_light) &&
                uiStyles.equals(getString(R.string.pref_entryValue_ui_style_colored))) {

            applyLightIcons(menu);

            if (findViewById(R.id.spinner_dropdown_icon) != null) {
                ((ImageView) findViewById(R.id.spinner_dropdown_icon)).setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);


            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    // On LGE devices the menu key is handled here: the options menu is opened on key up
    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // On the matched brand the menu key is consumed on key down so the key up handler can open
        // the options menu.
        if ((keyCode == KeyEvent.KEYCODE_MENU) && ("LGE".equalsIgnoreCase(Build.BRAND))) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_MENU) && ("LGE".equalsIgnoreCase(Build.BRAND))) {
            openOptionsMenu();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((Application) getApplication()).activityPaused();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The refresh check runs before activityResumed is reported, so it sees the flag as it
        // stood before this activity resumed.
        Application application = (Application) getApplication();
        if (application.refreshRequired) {
            refresh();
        }

        application.activityResumed();
    }

    protected void broadcastRefresh() {
        Intent intent = new Intent("de.renritia.REFRESH_ACTIVITIES");
        sendBroadcast(intent);
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);

        // Init toolbar
        toolbar = findViewById(R.id.toolbar);
        // Every subclass layout must contain a view with the toolbar id; without it the activity
        // fails here instead of running with no action bar.
        if (toolbar == null) {
            throw new IllegalStateException("StyledActionBarActivity must implement toolbar");
        }
        this.setSupportActionBar(toolbar);

        // Init header view
        // Mostly this is the layout around the toolbar including the pager title strip
        // If there is no such view containing those elements, the toolbar is used as headerview
        headerView = findViewById(R.id.viewHeader);
        if (headerView == null) {
            headerView = toolbar;
        }

        pager = findViewById(R.id.pager);

        // Runs after the layout is set, since the watermark image is loaded into a view of that
        // layout.
        initWatermark();
    }
}
