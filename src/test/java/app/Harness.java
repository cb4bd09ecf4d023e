package app;

import android.Manifest;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.CalendarContract;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import androidx.work.impl.WorkManagerImpl;

import app.display.AppState;
import app.display.AppSession;
import calendar.CalendarProviderStub;
import de.renritia.activity.BaseDrawerActivity;
import server.ClubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the club server stand-in runs in-process on the port the strings name,
 * over a copy of stubs/data that a test may change; the device calendar is the stand-in provider.
 * Each test starts from a fresh app state, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    protected static ClubServer server;
    protected static Path data;

    @BeforeClass
    public static void startServer() throws Exception {
        // Each test class works on its own copy, so tests that change data never touch stubs/data.
        data = Files.createTempDirectory("clubdata");
        Path source = Paths.get("stubs/data");
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk lists a directory before its contents, so the directory exists before its
            // files are copied in.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = data.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        // The loading sponsor's minimum display time runs on the real clock; here screens show at
        // once (the loading-sponsor tests set it back).
        Path settings = data.resolve("settings.json");
        // The patterns expect exactly this spacing. A settings.json written differently matches
        // nothing and keeps the real delays.
        Files.write(settings, new String(Files.readAllBytes(settings), StandardCharsets.UTF_8)
                .replaceAll("\"t\": \"\\d+\"", "\"t\": \"0\"")
                .replaceAll("\"sponsors_minimum_visibility_ms\": \\d+", "\"sponsors_minimum_visibility_ms\": 0")
                .getBytes(StandardCharsets.UTF_8));
        // The port must equal the one in the app's server URL strings.
        server = new ClubServer(8385, data);
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void freshApp() throws Exception {
        // the settings download the Application started is done
        AppState.loader.submit(() -> { }).get();
        // Static fields outlive a test within one JVM, so they are set back here.
        setStatic(AppState.class, "instance", null);
        setStatic(BaseDrawerActivity.class, "startupDrawerPending", true);
        AppSession.appActive = false;
        AppSession.currentGame = null;
        AppSession.dialogsDisabled = false;
        // Each test gets a new application, so the provider is registered again.
        Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
        // Granted up front, so calendar access goes ahead without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    /**
     * The work a test left running delivers to that test's screens, not to the next test's state;
     * the next test's Application sets up its own WorkManager, as a new process would.
     */
    @After
    public void endTest() throws Exception {
        // Runs before WorkManager is reset, so leftover work still finds the instance it was
        // queued on.
        finishBackgroundWork();
        // Both instances are cleared, or the next Application would reuse this test's WorkManager.
        setStatic(WorkManagerImpl.class, "sDelegatedInstance", null);
        setStatic(WorkManagerImpl.class, "sDefaultInstance", null);
    }

    /** Lets the background loads finish and the main thread's clock run for the given time. */
    protected static void settle(long millis) throws Exception {
        // Runs at least once: settle(0) is one round. settle(250) runs rounds at 0, 100 and 200,
        // advancing the main clock by 300 ms.
        for (long t = 0; t <= millis; t += 100) {
            AppState.loader.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Lets the loads and the AsyncTasks already queued finish and deliver on the main thread, a few rounds over. */
    protected static void finishBackgroundWork() throws Exception {
        // Several rounds, because finished work can queue more work, and delivering it on the main
        // thread can too.
        for (int round = 0; round < 3; round++) {
            AppState.loader.submit(() -> { }).get();
            // The serial executor runs tasks in order, so this one ends after the AsyncTasks
            // queued before it. Their results are then posted to the main looper, which idle()
            // delivers.
            FutureTask<Void> queued = new FutureTask<>(() -> { }, null);
            AsyncTask.SERIAL_EXECUTOR.execute(queued);
            queued.get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs the main looper and the background loader until the condition holds. The main clock
     * keeps pace with the real one, which the loading screen and tasks on their own threads use.
     */
    protected static void waitUntil(BooleanSupplier condition) throws Exception {
        // Real time, not the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            AppState.loader.submit(() -> { }).get();
            // The sleep lets tasks on other threads get on. The main clock then advances by the
            // same 20 ms.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Waits for the registration POST (an AsyncTask) whose field carries this value. */
    protected static Map<String, String> awaitRegistration(String key, String value) throws Exception {
        // 100 tries of at least 50 ms each: over 5 s before giving up.
        for (int i = 0; i < 100; i++) {
            // The server keeps registrations by client name.
            Map<String, String> registration = server.registrations().get(AppSession.clientName);
            if (registration != null && value.equals(registration.get(key))) {
                return registration;
            }
            settle(0);
            Thread.sleep(50);
        }
        throw new AssertionError("no registration with " + key + "=" + value + ": " + server.registrations());
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // Needed for private fields. A static final field cannot be set this way.
        field.setAccessible(true);
        field.set(null, value);
    }
}
