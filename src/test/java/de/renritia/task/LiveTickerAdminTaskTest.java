package de.renritia.task;

import android.os.AsyncTask;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.Harness;
import app.display.AppSession;
import loader.CreateListener;
import loader.StatusListener;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ticker rights: this client asks for them and reads their state, as the settings screen does. */
public class LiveTickerAdminTaskTest extends Harness {
    /**
     * Collects both listeners' calls in order, so each test compares the whole sequence.
     */
    private final List<String> answers = new ArrayList<>();

    private final CreateListener created = new CreateListener() {
        @Override public void onCreated() { answers.add("created"); }
        @Override public void onRateLimited() { answers.add("rate limited"); }
        @Override public void onError() { answers.add("error"); }
    };

    private final StatusListener status = new StatusListener() {
        @Override public void onActive() { answers.add("active"); }
        @Override public void onPending() { answers.add("pending"); }
        @Override public void onForbidden() { answers.add("forbidden"); }
        @Override public void onNotFound() { answers.add("not found"); }
        @Override public void onError() { answers.add("error"); }
    };

    @Test
    public void rightsGoFromNotFoundToPendingToActiveAsTheServerApprovesThem() throws Exception {
        // Before any request, the status is "not found".
        run(new LiveTickerAdminTask(status));
        run(new LiveTickerAdminTask(created), "Anna Neu", "neu@example.org");
        run(new LiveTickerAdminTask(status));
        // The server keeps each request under the client name the app sent.
        assertEquals("Anna Neu", server.tickerRightsRequests().get(AppSession.clientName).get("name"));
        server.approveTickerRights("neu@example.org");
        run(new LiveTickerAdminTask(status));
        assertEquals(List.of("not found", "created", "pending", "active"), answers);
    }

    @Test
    public void askingAgainSoonAForbiddenAddressAndABadRequestAreTold() throws Exception {
        run(new LiveTickerAdminTask(created), "Gesperrt", "gesperrt@example.org");
        // A second request right after the first is expected to be rate limited.
        run(new LiveTickerAdminTask(created), "Gesperrt", "gesperrt@example.org");
        run(new LiveTickerAdminTask(status));
        // An empty client name makes the request fail with an error rather than be created.
        AppSession.clientName = "";
        run(new LiveTickerAdminTask(created), "Ohne Kennung", "neu@example.org");
        assertEquals(List.of("created", "rate limited", "forbidden", "error"), answers);
    }

    /** Runs the task and lets its answer reach the listener on the main thread. */
    private static void run(LiveTickerAdminTask task, String... params) throws Exception {
        // execute() queues on AsyncTask's serial executor.
        task.execute(params);
        CountDownLatch done = new CountDownLatch(1);
        // This latch task runs only after the ticker task's background work has ended.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // Bounded, so a hung request fails the test instead of blocking it.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        // Runs onPostExecute, which calls the listener on the main looper.
        shadowOf(getMainLooper()).idle();
    }
}
