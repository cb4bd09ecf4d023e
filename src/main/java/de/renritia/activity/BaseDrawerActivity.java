/*
 * Provides the shared navigation drawer and app-wide refresh handling for the activities that
 * extend it. A subclass that calls setContentView gets the drawer set up: the menu is filled and
 * shown or hidden from AppSettings and AppState, the toggle is attached, and a receiver is
 * registered for four broadcast actions. Those broadcasts become refresh, reconfigure, recreate or
 * settings-changed handling. While the activity is paused, that work is parked in
 * pendingRefreshMode or pendingIntent and replayed in onResume. Drawer taps close the drawer and
 * open the target screen after a short delay, and leaving to the home screen takes a second back
 * press within four seconds.
 */
package de.renritia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import de.renritia.activity.management.ManagementActivity;
import de.renritia.activity.visit.QRCodeActivity;
import de.tvoppum.app.R;

import app.squad.StyledActionBarActivity;

import app.calendar.CalendarUtils;
import app.calendar.DebugLog;
import app.display.AppSettings;
import app.display.AppState;
import app.display.AppSession;
import app.display.BackgroundImages;
import app.display.PreferenceHelper;
import app.model.TeamBackground;

/**
 * Base class for all activities with navigation drawer
 */
public abstract class BaseDrawerActivity extends StyledActionBarActivity
{
    /**
     * Static, so it is shared by every drawer activity in the process: once a starting item has
     * been selected, later activities find it false and skip the lookup.
     */
    private static boolean startupDrawerPending = true;
    /**
     * Built once for the class by buildActionFilter; each instance registers its own receiver with
     * this same filter.
     */
    private static final IntentFilter drawerIntentFilter = buildActionFilter();
    private final AppSettingsReceiver appSettingsReceiver = new AppSettingsReceiver();
    /**
     * Menu of the navigation view, set in setContentView; it stays null in activities whose
     * usesDrawer returns false, so updateDrawer and updateQualificationTitle depend on the drawer
     * setup having run.
     */
    private Menu drawerMenu;
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    /**
     * Non-null only after the full drawer setup in setContentView, which is also where the
     * receiver is registered; onDestroy uses it as the marker for unregistering.
     */
    private ActionBarDrawerToggle drawerToggle;
    private Toast exitToast;
    /**
     * Time in milliseconds of the last back press that showed the exit toast; the initial 0 makes
     * the first press always show it.
     */
    private long lastBackPressTime = 0;
    /**
     * True between onResume and onPause; broadcasts that arrive while it is false are deferred
     * instead of acted on.
     */
    private boolean isActivityVisible;
    /**
     * Strongest refresh still owed from broadcasts received while paused; the enum order NONE <
     * REFRESH < RECONFIGURE < RECREATE lets onResume raise it to at least REFRESH without lowering
     * it.
     */
    private RefreshMode pendingRefreshMode = RefreshMode.NONE;
    /**
     * Last settings-changed intent received while paused; a newer one replaces it, and onResume
     * hands it to consumePendingIntent.
     */
    private Intent pendingIntent;

    /**
     * Hook run for every settings-changed broadcast before the visibility check, so it fires even
     * while paused; it is empty here.
     */
    protected void onAppSettingsIntent(Intent intent)
    {
    }

    /**
     * Used by reconfigure, and alone when isRefreshAllowed is false; here it only rebuilds the
     * drawer.
     */
    private void onReconfigureDrawer()
    {
        updateDrawer();
    }

    /**
     * Used by refreshContent, and alone when isRefreshAllowed is false; like onReconfigureDrawer
     * it only rebuilds the drawer.
     */
    private void onRefreshDrawer()
    {
        updateDrawer();
    }

    private void registerAppReceiver()
    {
        registerReceiver(appSettingsReceiver, drawerIntentFilter);
    }

    /**
     * Selects the visible submenu item whose order equals the starting_drawer_item integer, and
     * returns true when one was dispatched. The shared flag is cleared first so the search runs
     * once. On a miss it is set again, so a later updateDrawer can retry, for example once
     * settings have loaded and more items are visible. A resource value of 0 turns the feature off
     * for the rest of the process, because the flag then stays false.
     */
    private boolean selectStartingDrawerItem()
    {
        if (!startupDrawerPending)
        {
            return (false);
        }

        startupDrawerPending = false;

        // if no drawer item is selected on startup ..
        if (getResources().getInteger(R.integer.starting_drawer_item) == 0)
            return (false);

        // Top-level items without a submenu are never candidates; with the integer set to 3, for
        // example, the first visible nested item with order 3 is chosen.
        for (int i = 0; i < drawerMenu.size(); ++i)
        {
            MenuItem menuItem = drawerMenu.getItem(i);
            if (menuItem.hasSubMenu())
            {
                for (int j = 0; j < menuItem.getSubMenu().size(); ++j)
                {
                    MenuItem nestedMenuItem = menuItem.getSubMenu().getItem(j);
                    if ((nestedMenuItem.getOrder() == getResources().getInteger(R.integer.starting_drawer_item)) &&
                            nestedMenuItem.isVisible())
                    {
                        onDrawerItemSelected(nestedMenuItem);
                        return (true);
                    }
                }
            }
        }

        startupDrawerPending = true;
        return (false);
    }

    private void unregisterAppReceiver()
    {
        unregisterReceiver(appSettingsReceiver);
    }

    /**
     * Rebuilds the drawer from the current settings and state. The header text and logo are set
     * even when AppSettings is not loaded yet; everything after the load check needs loaded
     * settings. Item titles and visibility follow the AppSettings flags and the teams and
     * qualifications in AppState. Then the background and header images are applied. While
     * AppSession.appActive is false, the starting item is selected or, failing that, the drawer is
     * opened, and a stored preference limits that opening to once.
     */
    private void updateDrawer()
    {
        if (navigationView.getHeaderCount() > 0)
        {
            View view = navigationView.getHeaderView(0);
            TextView headerText = view.findViewById(R.id.drawer_header_text);
            headerText.setText(CalendarUtils.getAppName());
            ImageView headerLogo = view.findViewById(R.id.drawer_header_logo);
            // The logo is looked up by resource name at runtime; getIdentifier returns 0 when no
            // drawable has that name.
            int resId = getResources().getIdentifier("ic_about_medium", "drawable", getPackageName());
            headerLogo.setImageResource(resId);
        }

        if (!AppSettings.isLoaded())
        {
            return;
        }

        @StringRes int textId = R.string.action_teams;
        // Singular title when the team list exists and has fewer than two entries; a null list
        // keeps the plural title.
        if ((AppState.getInstance().teams != null) && (AppState.getInstance().teams.length < 2))
            textId = R.string.action_team;
        drawerMenu.findItem(R.id.action_teams).setTitle(textId);

        // Shown only when sponsors are configured; a non-empty sponsors_section_text replaces the
        // title from the menu resource.
        if (AppSettings.hasSponsors())
        {
            drawerMenu.findItem(R.id.action_sponsors).setVisible(true);

            if (!TextUtils.isEmpty(AppSettings.getInstance().sponsors_section_text))
            {
                drawerMenu.findItem(R.id.action_sponsors).setTitle(AppSettings.getInstance().sponsors_section_text);
            }
        }
        else
            drawerMenu.findItem(R.id.action_sponsors).setVisible(false);

        drawerMenu.findItem(R.id.action_news).setVisible(AppSettings.hasNewsFeed());

        // Same rule as for sponsors: shown only with ticketing enabled, and a non-empty
        // ticketing_text overrides the title.
        if (AppSettings.hasTicketing())
        {
            drawerMenu.findItem(R.id.action_ticketing).setVisible(true);

            if (!TextUtils.isEmpty(AppSettings.getInstance().ticketing_text))
            {
                drawerMenu.findItem(R.id.action_ticketing).setTitle(AppSettings.getInstance().ticketing_text);
            }
        }
        else
            drawerMenu.findItem(R.id.action_ticketing).setVisible(false);

        // Show the menu entry for the club calendar only with at least two teams
        if ((AppState.getInstance().teams == null) || (AppState.getInstance().teams.length < 2))
        {
            drawerMenu.findItem(R.id.action_calendar).setVisible(false);
        }
        else
        {
            drawerMenu.findItem(R.id.action_calendar).setVisible(true);

            // With a non-empty short app name, the title is built from the action_calendar_ownclub
            // format and that name; otherwise the generic calendar title is used.
            if (!"".equals(getString(R.string.app_name_short)))
            {
                drawerMenu.findItem(R.id.action_calendar).setTitle(String.format(getString(R.string.action_calendar_ownclub), getString(R.string.app_name_short)));
            }
            else
            {
                drawerMenu.findItem(R.id.action_calendar).setTitle(R.string.action_calendar);
            }
        }

        // Shown only with management enabled; a non-empty management_section_text overrides the
        // title.
        if (AppSettings.hasManagement())
        {
            drawerMenu.findItem(R.id.action_management).setVisible(true);

            if (!TextUtils.isEmpty(AppSettings.getInstance().management_section_text))
            {
                drawerMenu.findItem(R.id.action_management).setTitle(AppSettings.getInstance().management_section_text);
            }
        }
        else
            drawerMenu.findItem(R.id.action_management).setVisible(false);

        drawerMenu.findItem(R.id.action_qrcode).setVisible(AppSettings.hasVisitorRegistration());

        // If there are qualification data, show the menu entry for the qualifications
        drawerMenu.findItem(R.id.action_qualification).setVisible((AppState.getInstance().qualifications != null) && (AppState.getInstance().qualifications.length != 0));

        // The Android-specific drawer image wins. The generic drawer image is used only when that
        // one is absent, and only then is the overlay view shown over it. With neither image the
        // overlay stays hidden and applyImageToView receives null.
        TeamBackground image = AppSettings.getInstance().getTeamBackground(AppSettings.getInstance().drawer_background_image_android);
        boolean overlay = false;
        if (image == null)
        {
            image = AppSettings.getInstance().getTeamBackground(AppSettings.getInstance().drawer_background_image);
            if (image != null)
            {
                overlay = true;
            }
        }

        BackgroundImages.applyImageToView(navigationView, R.id.drawer_background_image, image);
        navigationView.findViewById(R.id.drawer_background_overlay).setVisibility(overlay ? View.VISIBLE : View.GONE);

        if (navigationView.getHeaderCount() > 0)
        {
            View view = navigationView.getHeaderView(0);
            TextView drawerHeader = view.findViewById(R.id.drawer_header_text);
            drawerHeader.setText(CalendarUtils.getAppName());

            image = AppSettings.getInstance().getTeamBackground(AppSettings.getInstance().drawer_header_image);
            // The default title height is the height_actionBarWithPagerTabStrip dimension minus 2
            // pixels; a header image switches it to height_drawer_header_title.
            float headerHeight = getResources().getDimension(R.dimen.height_actionBarWithPagerTabStrip) - 2f;

            if (image != null)
            {
                view.findViewById(R.id.drawer_header_image).setVisibility(View.VISIBLE);

                BackgroundImages.applyImageToView(view, R.id.drawer_header_image, AppSettings.getInstance().getTeamBackground(AppSettings.getInstance().drawer_header_image));

                headerHeight = getResources().getDimension(R.dimen.height_drawer_header_title);
            }
            else
                view.findViewById(R.id.drawer_header_image).setVisibility(View.GONE);

            // Resize header title layout
            ConstraintLayout layout = view.findViewById(R.id.drawer_header_title_layout);
            layout.getLayoutParams().height = (int)headerHeight;
            layout.requestLayout();
        }

        // The drawer is opened only when no starting item was selected, and the stored preference
        // makes that happen just once.
        if (!AppSession.appActive)
        {
            if (!selectStartingDrawerItem())
            {
                if (!PreferenceHelper.contains(getString(R.string.save_left_drawer_shown)))
                {
                    PreferenceHelper.putBoolean(getString(R.string.save_left_drawer_shown), true);
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            }
        }
    }

    /**
     * Four actions, each matched by one case in AppSettingsReceiver.onReceive; a new action needs
     * a case there too.
     */
    private static IntentFilter buildActionFilter()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction("de.renritia.REFRESH_ACTIVITIES");
        filter.addAction("de.renritia.RECONFIGURE_ACTIVITIES");
        filter.addAction("de.renritia.RECREATE_ACTIVITIES");
        filter.addAction("de.renritia.APP_SETTINGS_CHANGED");
        return filter;
    }

    /**
     * Opens the screen for a drawer entry. Most targets use FLAG_ACTIVITY_REORDER_TO_FRONT, so an
     * existing instance is brought forward instead of stacking a new one. Ids not listed do
     * nothing.
     */
    private void dispatchMenuAction(final MenuItem menuItem)
    {
        Intent intent;

        switch (menuItem.getItemId())
        {
            case R.id.action_teams:
                OnClickToMainActivity(null);
                return;

            case R.id.action_news:
                intent = new Intent(this, NewsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                return;

            case R.id.action_calendar:
                intent = new Intent(this, CalendarActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                return;

            case R.id.action_qrcode:
                intent = new Intent(this, QRCodeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Request code 2 is the value onActivityResult checks before forwarding the scan
                // result, so both must change together.
                startActivityForResult(intent, 2);
                return;

            case R.id.action_qualification:
                // Checked again because dispatch runs 150 ms after the tap, against the state at
                // that moment.
                if ((AppState.getInstance().qualifications != null) && (AppState.getInstance().qualifications.length > 0))
                {
                    OnClickToQualificationActivity(null);
                }
                break;

            case R.id.action_ticketing:
                String url = AppSettings.getInstance().ticketing_url;
                //need to "send" user to browser
                if ((url != null) && (url.startsWith("https://") || url.startsWith("http://")))
                {
                    Intent internetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(internetIntent);
                }
                break;

            case R.id.action_sponsors:
                intent = new Intent(this, SponsorsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                return;

            case R.id.action_management:
                intent = new Intent(this, ManagementActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                return;

            case R.id.action_settings:
                intent = new Intent(this, SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                return;

            case R.id.action_about:
                intent = new Intent(this, AboutActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                return;

            default:
                return;
        }
    }

    /**
     * Listener for drawer taps and target of the startup selection. It always closes the drawer
     * and always returns false, so the navigation view keeps its check mark where it was. The
     * entry checked in setContentView marks the current activity, and tapping it only closes the
     * drawer. Any other entry is dispatched 150 ms later through a Handler on the calling thread.
     */
    protected boolean onDrawerItemSelected(final MenuItem menuItem)
    {
        // Close navigation drawer
        drawerLayout.closeDrawer(GravityCompat.START);

        // Avoid selecting menu entry that is current activity
        if (menuItem.isChecked())
        {
            return (false);
        }

        // Dispatch after a short delay
        BaseDrawerActivity activity = this;
        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                activity.dispatchMenuAction(menuItem);
            }
        }, 150);

        // Note: if navigated-to entry is selected with true, it remains checked (icon + text)
        return (false);
    }

    /**
     * Formats the action_qualification string with CalendarUtils.getCurrentYear(), then runs the
     * full updateDrawer; setContentView relies on this call for the first drawer build.
     */
    protected void updateQualificationTitle()
    {
        // Update qualification item
        drawerMenu.findItem(R.id.action_qualification).setTitle(
                String.format(getString(R.string.action_qualification), CalendarUtils.getCurrentYear())
        );

        updateDrawer();
    }

    /**
     * Drops any deferred work first, then rebuilds the drawer; SponsorsActivity, for one, extends
     * it and calls super before rebuilding its own content.
     */
    protected void reconfigure()
    {
        DebugLog.log(this, "reconfigureAndRefresh", "Reconfiguring " + this.getClass().getName() + ", isActivityVisible: " + isActivityVisible);
        pendingRefreshMode = RefreshMode.NONE;
        onReconfigureDrawer();
    }

    /**
     * Counterpart of reconfigure for the refresh broadcast; both reset pendingRefreshMode so
     * onResume does not repeat the work.
     */
    protected void refreshContent()
    {
        DebugLog.log(this, "refresh", "Refreshing " + this.getClass().getName() + ", isActivityVisible: " + isActivityVisible);
        pendingRefreshMode = RefreshMode.NONE;
        onRefreshDrawer();
    }

    /**
     * The hook runs every time. The refresh itself happens only when the activity is visible and
     * consumePendingIntent accepts the intent; while paused, the intent is kept and retried in
     * onResume.
     */
    protected void onAppSettingsChanged(Intent intent)
    {
        DebugLog.log(this, "setAppSettingsChanged", "Triggering app settings changed for " + this.getClass().getName() + ", isActivityVisible: " + isActivityVisible);
        onAppSettingsIntent(intent);
        if (isActivityVisible)
        {
            if (consumePendingIntent(intent))
            {
                onNeedsRefresh();
            }
        }
        else
        {
            pendingIntent = intent;
        }
    }

    /**
     * When visible, it does a full reconfigure, or only the drawer when isRefreshAllowed is false.
     * When paused, it records RECONFIGURE, which replaces a pending REFRESH.
     */
    protected void onNeedsReconfiguration()
    {
        DebugLog.log(this, "setNeedsReconfiguration", "Triggering reconfiguration of " + this.getClass().getName() + ", isActivityVisible: " + isActivityVisible);
        if (isActivityVisible)
        {
            if (isRefreshAllowed())
            {
                reconfigure();
            }
            else
            {
                onReconfigureDrawer();
            }
        }
        else
        {
            pendingRefreshMode = RefreshMode.RECONFIGURE;
        }
    }

    /**
     * Defaults to true; returning false limits refresh and reconfiguration broadcasts to the
     * drawer and leaves the content alone.
     */
    protected boolean isRefreshAllowed()
    {
        return (true);
    }

    /**
     * A visible activity rebuilds itself with recreate(). A paused one is finished after 500 ms
     * instead, so it leaves the back stack.
     */
    protected void onNeedsRecreation()
    {
        DebugLog.log(this, "setNeedsRecreation", "Triggering recreation of " + this.getClass().getName() + ", isActivityVisible: " + isActivityVisible);
        if (isActivityVisible)
        {
            recreate();
        }
        else
        {
            BaseDrawerActivity activity = this;
            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    activity.finish();
                }
            }, 500);
        }
    }

    /**
     * A paused activity records REFRESH unless a RECONFIGURE is already pending, which this never
     * downgrades.
     */
    protected void onNeedsRefresh()
    {
        DebugLog.log(this, "setNeedsRefresh", "Triggering refresh of " + this.getClass().getName() + ", isActivityVisible: " + isActivityVisible);
        if (isActivityVisible)
        {
            if (isRefreshAllowed())
            {
                refreshContent();
            }
            else
            {
                onRefreshDrawer();
            }
        }
        else
        {
            if (pendingRefreshMode == RefreshMode.RECONFIGURE)
            {
                return;
            }
            pendingRefreshMode = RefreshMode.REFRESH;
        }
    }

    /**
     * Decides whether a settings-changed intent needs a refresh. This base version clears
     * pendingIntent and returns false, so a settings change alone never refreshes here. An
     * override that returns true leads to onNeedsRefresh while visible, or to at least REFRESH in
     * onResume.
     */
    protected boolean consumePendingIntent(Intent intent)
    {
        pendingIntent = null;
        return (false);
    }

    /**
     * Public with a View parameter, which is the shape of a layout onClick handler; the drawer
     * dispatch passes null.
     */
    public void OnClickToMainActivity(View v)
    {
        final Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * Opens only when qualificationInfo and its id list exist. The last id in the list is passed
     * as the selected qualification, or null for an empty list; ids {a, b, c}, for example, pass
     * c. Both extra keys are prefixed with the package name.
     */
    public void OnClickToQualificationActivity(View v)
    {
        if ((AppState.getInstance().qualificationInfo != null) && (AppState.getInstance().qualificationInfo.qualificationIds != null))
        {
            final Intent intent = new Intent(this, QualificationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            intent.putExtra(getPackageName() + ".qualifications", AppState.getInstance().qualifications);
            String deepestQualification = null;
            if (AppState.getInstance().qualificationInfo.qualificationIds.length > 0)
            {
                deepestQualification = AppState.getInstance().qualificationInfo.qualificationIds[AppState.getInstance().qualificationInfo.qualificationIds.length - 1];
            }
            intent.putExtra(getPackageName() + ".qualificationID", deepestQualification);

            startActivity(intent);
        }
    }

    /**
     * Returning false makes setContentView skip all drawer setup, including receiver registration.
     */
    protected boolean usesDrawer()
    {
        return (true);
    }

    /**
     * Id of the menu entry checked in the drawer as the current screen.
     */
    protected abstract int getDrawerSelectedId();

    /**
     * Runs the superclass refresh, then drops any deferred refresh mode so onResume will not
     * repeat it.
     */
    @Override
    protected void refresh()
    {
        super.refresh();
        pendingRefreshMode = RefreshMode.NONE;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        DebugLog.log(this, "onActivityResult", "Method invoked from requestCode " + requestCode + " - resultCode " + resultCode);
        super.onActivityResult(requestCode, resultCode, intent);

        // Forward the result of the QR code screen
        if (requestCode == 2)
        {
            // Result of the QR code screen started from the drawer with request code 2.
            QRCodeActivity.onScanResult(this, resultCode, intent);
        }
    }

    /**
     * An open drawer is closed first. Otherwise a press shows the exit toast, unless the last
     * toast press came less than 4000 ms ago; then the toast is cancelled and the home screen is
     * launched, which leaves this activity running in the background. For example, with a toast at
     * 10000 ms, a press at 12500 checks 10000 < 8500, which is false, so home opens. A press at
     * 15000 checks 10000 < 11000, which is true, so the toast shows again.
     */
    @Override
    public void onBackPressed()
    {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START))
        {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }

        if (lastBackPressTime < System.currentTimeMillis() - 4000)
        {
            exitToast = Toast.makeText(this, getString(R.string.toast_exit), Toast.LENGTH_LONG);
            exitToast.show();
            lastBackPressTime = System.currentTimeMillis();
        }
        else
        {
            if (exitToast != null)
            {
                exitToast.cancel();
            }

            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The toggle exists only in activities that ran the drawer setup.
        if (drawerToggle != null)
        {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Fade animation when this activity starts; onNewIntent uses the same one when an instance
        // is brought back to front.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // drawerToggle is set only where registerAppReceiver ran, so this unregisters exactly the
        // activities that registered.
        if (drawerToggle != null)
        {
            unregisterAppReceiver();
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toggle gets the first chance at the item; otherwise home opens the drawer.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item))
        {
            return true;
        }

        // Handle action buttons
        switch (item.getItemId())
        {
            case android.R.id.home:
                drawerLayout.openDrawer(GravityCompat.START);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // From here on, broadcasts are deferred until onResume.
        isActivityVisible = false;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null)
        {
            // Brings the toggle indicator in line with the drawer state once creation, including
            // any restored state, is done.
            drawerToggle.syncState();
        }
    }

    /**
     * Replays deferred work. A pending settings intent accepted by consumePendingIntent raises the
     * mode to at least REFRESH. The mode then chooses refreshContent, reconfigure or recreate; the
     * first two reset it to NONE.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        isActivityVisible = true;

        if ((pendingIntent != null) && consumePendingIntent(pendingIntent))
        {
            if (pendingRefreshMode.compareTo(RefreshMode.REFRESH) < 0)
            {
                pendingRefreshMode = RefreshMode.REFRESH;
            }
        }

        switch (pendingRefreshMode)
        {
            case REFRESH:
                refreshContent();
                break;

            case RECONFIGURE:
                reconfigure();
                break;

            case RECREATE:
                recreate();
                break;

            default:
                break;
        }
    }

    /**
     * Every drawer activity must call this with a layout that contains drawer_layout, or it throws
     * IllegalStateException. drawerMenu has to be assigned before updateQualificationTitle,
     * because that call builds the whole drawer through updateDrawer.
     */
    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        if (!usesDrawer())
        {
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout == null)
        {
            throw new IllegalStateException("DrawerActivity must implement navigation drawer");
        }

        navigationView = drawerLayout.findViewById(R.id.drawer);

        // Move background layout to be first child of navigation view, so it is placed behind the drawer header
        final View background = navigationView.findViewById(R.id.drawer_background_layout);
        navigationView.removeView(background);
        navigationView.addView(background, 0);

        drawerMenu = navigationView.getMenu();
        updateQualificationTitle();
        navigationView.setNavigationItemSelectedListener(this::onDrawerItemSelected);

        // set initial selected item in navigation view
        navigationView.setCheckedItem(getDrawerSelectedId());

        // The toggle ties the toolbar's home button to the drawer and, added as a drawer listener,
        // keeps the indicator in step with opening and closing.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerToggle.syncState();
        drawerLayout.addDrawerListener(drawerToggle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Registered per content view and unregistered in onDestroy. Activities that skip the
        // drawer never register, nor unregister.
        registerAppReceiver();
    }

    /**
     * Lets other code check whether the activity is between onResume and onPause.
     */
    public boolean isActivityVisible()
    {
        return isActivityVisible;
    }

    private enum RefreshMode
    {
        NONE,
        REFRESH,
        RECONFIGURE,
        RECREATE
    }

    /**
     * Inner, non-static receiver, so it calls this activity's handlers; each filtered action maps
     * to exactly one handler.
     */
    private class AppSettingsReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            switch (intent.getAction())
            {
                case "de.renritia.REFRESH_ACTIVITIES":
                    onNeedsRefresh();
                    break;

                case "de.renritia.RECONFIGURE_ACTIVITIES":
                    onNeedsReconfiguration();
                    break;

                case "de.renritia.RECREATE_ACTIVITIES":
                    onNeedsRecreation();
                    break;

                case "de.renritia.APP_SETTINGS_CHANGED":
                    onAppSettingsChanged(intent);
                    break;
            }
        }
    }
}
