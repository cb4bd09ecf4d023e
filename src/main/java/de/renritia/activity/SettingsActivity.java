/*
 * Shows the app's preferences in a fragment and reacts to their changes. While the fragment is
 * resumed it listens to the shared preference store and hands only keys of its own preferences to
 * the activity. The activity then recreates the screens, broadcasts the new value or calls
 * FCMController.requestToken. On creation the fragment starts LiveTickerAdminTask to query the
 * ticker rights, and the rights dialog sends a new request. Both answers end up as the summary of
 * the ticker-rights preference through showTickerRights. Favourites are edited in a multi-choice
 * dialog over the configured groups.
 */
package de.renritia.activity;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import app.calendar.DebugLog;
import app.display.AppSettings;
import app.display.PreferenceHelper;
import app.model.TeamGroup;
import de.renritia.fcm.FCMController;
import de.renritia.task.LiveTickerAdminTask;
import de.tvoppum.app.R;
import loader.CreateListener;
import loader.StatusListener;

/**
 * The settings screen: style, standings layout, favourite teams, notifications, the result-service
 * login and the live-ticker rights request. Changes are broadcast so that open screens follow.
 */
public class SettingsActivity extends BaseDrawerActivity {

    @Override
    protected int getDrawerSelectedId() {
        return R.id.action_settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // after a recreation the fragment manager restores the fragment itself
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.container, new SettingsFragment()).commit();
        }
    }

    /**
     * A new style recreates the screens; the result-service login is only read when a result is
     * sent, so it is not broadcast. Changed favourites or notification settings register push
     * again, since the registration carries them.
     */
    void onPreferenceChanged(SharedPreferences preferences, String key) {
        DebugLog.log(this, "onPreferenceChanged", "Preference changed: " + key);
        if (key.equals(getString(R.string.pref_key_ui_styles))) {
            // Returning here makes the recreate the only reaction to a style change, with no value
            // broadcast and no token request.
            broadcastRecreate();
            return;
        }
        if (key.equals(getString(R.string.pref_key_resultservice_login_username)) || key.equals(getString(R.string.pref_key_resultservice_login_password))) {
            return;
        }
        // The stored object is turned into text, so a key whose value was removed is sent as
        // "null", since String.valueOf of a null object gives that.
        broadcastSettingChanged(key, String.valueOf(preferences.getAll().get(key)));
        // The standings layout is the only broadcast key that does not lead to a token request.
        if (!key.equals(getString(R.string.pref_key_standings_layout))) {
            FCMController.requestToken();
        }
    }

    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Maps each of the five answers of the rights query to a summary text.
         */
        private final StatusListener statusListener = new StatusListener() {
            @Override
            public void onActive() {
                showTickerRights(R.string.ticker_rights_active);
            }

            @Override
            public void onPending() {
                showTickerRights(R.string.ticker_rights_pending);
            }

            @Override
            public void onForbidden() {
                showTickerRights(R.string.ticker_rights_forbidden);
            }

            @Override
            public void onNotFound() {
                showTickerRights(R.string.ticker_rights_not_found);
            }

            @Override
            public void onError() {
                showTickerRights(R.string.ticker_rights_error);
            }
        };

        /**
         * Maps each answer to a rights request sent from the dialog to a summary text; whichever
         * task answers last sets the summary.
         */
        private final CreateListener createListener = new CreateListener() {
            @Override
            public void onCreated() {
                showTickerRights(R.string.ticker_rights_created);
            }

            @Override
            public void onRateLimited() {
                showTickerRights(R.string.ticker_rights_rate_limited);
            }

            @Override
            public void onError() {
                showTickerRights(R.string.ticker_rights_send_error);
            }
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must come before the findPreference calls below, which otherwise find nothing.
            addPreferencesFromResource(R.xml.preferences);

            findPreference(getString(R.string.pref_key_list_favorites)).setOnPreferenceClickListener(preference -> showFavoritesDialog());
            findPreference(getString(R.string.pref_key_ticker_rights)).setOnPreferenceClickListener(preference -> showTickerRightsDialog());
            // Runs on every creation of the fragment, so the summary is refreshed each time the
            // screen is built.
            new LiveTickerAdminTask(statusListener).execute();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Paired with the unregister in onPause, so changes are only forwarded while the
            // screen is in front.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        /** Other values of the same store, e.g. a file list written by a download, are not this screen's. */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            // A null key or a detached fragment is skipped, as is any key this screen has no
            // preference for.
            if (key != null && getActivity() != null && findPreference(key) != null) {
                ((SettingsActivity) getActivity()).onPreferenceChanged(preferences, key);
            }
        }

        /**
         * Offers the settings' groups, the favourites checked; the chosen group ids are stored
         * "~~~"-joined, as the favourites dialog of the team screen does.
         */
        private boolean showFavoritesDialog() {
            // Without loaded groups the dialog simply offers no items.
            TeamGroup[] groups = AppSettings.getInstance().groups != null ? AppSettings.getInstance().groups : new TeamGroup[0];
            String[] ids = TeamGroup.groupIds(groups);
            List<String> favorites = PreferenceHelper.getStringList(getString(R.string.pref_key_list_favorites), new ArrayList<>());
            // The checked flags are shared by the item listener and the confirm button, so
            // toggling edits them in place and only confirming stores them.
            boolean[] checked = new boolean[ids.length];
            for (int i = 0; i < ids.length; i++) {
                checked[i] = favorites.contains(ids[i]);
            }
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.pref_title_list_favorites)
                    .setMultiChoiceItems(TeamGroup.teamNamesWithSport(groups, false), checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                    .setPositiveButton(R.string.dialog_favorite_confirm, (dialog, which) -> {
                        List<String> selected = new ArrayList<>();
                        for (int i = 0; i < ids.length; i++) {
                            if (checked[i]) {
                                selected.add(ids[i]);
                            }
                        }
                        // With ids "a", "b" and "c" and only "a" and "c" checked, this stores
                        // "a~~~c"; if nothing is checked it stores an empty string. Writing the
                        // key reaches onPreferenceChanged through the store listener.
                        PreferenceHelper.putString(getString(R.string.pref_key_list_favorites), TextUtils.join("~~~", selected));
                    })
                    .setNegativeButton(R.string.dialog_cancel, null)
                    .show();
            // True marks the click as handled.
            return true;
        }

        private boolean showTickerRightsDialog() {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_ticker_rights, null);
            // The trimmed name and e-mail are the task's two arguments, and its answer goes to
            // createListener.
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.pref_title_ticker_rights)
                    .setView(view)
                    .setPositiveButton(R.string.pref_dialog_ticker_rights_send, (dialog, which) -> new LiveTickerAdminTask(createListener).execute(
                            ((EditText) view.findViewById(R.id.ticker_rights_name)).getText().toString().trim(),
                            ((EditText) view.findViewById(R.id.ticker_rights_email)).getText().toString().trim()))
                    .setNegativeButton(R.string.dialog_cancel, null)
                    .show();
            return true;
        }

        /** The answer may come after the screen was left. */
        private void showTickerRights(int text) {
            if (!isAdded()) {
                return;
            }
            // getString and findPreference need an attached fragment, which the check above
            // ensures.
            findPreference(getString(R.string.pref_key_ticker_rights)).setSummary(text);
        }
    }
}
