package de.renritia.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.IOException;
import java.util.UUID;

import app.calendar.DebugLog;
import app.display.AppSettings;
import app.display.AppState;
import app.display.AppSession;
import app.display.PreferenceHelper;
import de.renritia.fcm.FCMController;
import de.renritia.task.UpdateCalendarWorker;
import de.tvoppum.app.R;

/**
 * The app's process: keeps the instance for static access, gives this installation its client
 * id, registers it for push messages, loads the club settings and files in the background, starts
 * the calendar sync, and tracks whether the app is in the foreground.
 */
public class Application extends android.app.Application implements Configuration.Provider {
    /** After this long in the background, screens refresh their data on return. */
    private static final long REFRESH_AFTER_MS = 30 * 60 * 1000;

    private static Application instance;

    public boolean refreshRequired;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs only after REFRESH_AFTER_MS in the background without a resume in between.
     */
    private final Runnable backgroundTimeout = () -> refreshRequired = true;
    private final Runnable leftApp = () -> AppSession.appActive = false;

    public static Application getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static void reportException(Exception e) {
        DebugLog.logError(Application.class, "reportException", e.toString());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so that getInstance and getContext return this for the rest of onCreate.
        instance = this;

        String clientKey = getString(R.string.save_client_id);
        AppSession.clientName = PreferenceHelper.getString(clientKey, null);
        // The id is made on the first launch only; every later launch reads the saved one.
        if (AppSession.clientName == null) {
            AppSession.clientName = UUID.randomUUID().toString();
            PreferenceHelper.putString(clientKey, AppSession.clientName);
        }
        FCMController.requestToken();
        // The launch counts as the start of the first loading-sponsor showing.
        AppSession.sponsorShownSince = System.currentTimeMillis();

        // Off the main thread; a failed download still refreshes from the saved settings, and the
        // files are fetched after that in either case.
        AppState.loader.execute(() -> {
            try {
                AppSettings.downloadSettings();
            } catch (IOException e) {
                DebugLog.log(this, "onCreate", "Settings not downloaded, using the saved ones: " + e);
            }
            AppSettings.refresh();
            AppSettings.downloadFiles();
        });
        // Brings the exported calendar entries up to date with freshly downloaded data.
        WorkManager.getInstance(this).enqueueUniqueWork(UpdateCalendarWorker.class.getName(), ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(UpdateCalendarWorker.class)
                        .setInputData(new Data.Builder().putBoolean("download", true).build()).build());
    }

    /**
     * WorkManager is set up on first use with this configuration: workers run on the loading
     * thread, after the settings load of the start.
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // Workers share the executor that runs the settings load in onCreate.
        return new Configuration.Builder().setExecutor(AppState.loader).build();
    }

    public void activityPaused() {
        // Leaving one screen for another resumes the next one within a moment.
        handler.postDelayed(leftApp, 2000);
        // Every pause posts both timers; a resume removes all of them, so only an uninterrupted
        // absence sets the flags.
        handler.postDelayed(backgroundTimeout, REFRESH_AFTER_MS);
    }

    public void activityResumed() {
        handler.removeCallbacks(leftApp);
        handler.removeCallbacks(backgroundTimeout);
        // Cleared on every resume, so a flag set by a long absence lasts only until the next
        // resume.
        refreshRequired = false;
        AppSession.appActive = true;
    }
}
