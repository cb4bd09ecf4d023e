/*
 * Runs a subclass's work off the UI thread by submitting doWork to its own executor and blocking
 * on the resulting Future, so that cancelling the AsyncTask can also interrupt that work. The
 * background order is prepare, doWork, cleanup, executor shutdown and then onWorkDone. onWorkDone
 * runs even when doWork failed or was cancelled.
 */
package app.league.loader;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/* Class to run a background task. */
public abstract class BackgroundTask <Params> extends AsyncTask<Params, Void, Void> {

    private final ExecutorService executor;
    /**
     * Stays null until doInBackground submits the work, which is why onCancelled checks for null
     * first.
     */
    private Future<Void> pending; //Needed to be able to cancel the task

    /* Object constructor. */
    public BackgroundTask() {
        executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
    }

    @Override
    protected Void doInBackground(Params[] params) {
        prepare(params);
        try {
            pending = executor.submit(new Callable<Void>() {
                @Override
                public Void call() throws IOException {
                    doWork();
                    return null;
                }
            });
            // A failing doWork surfaces here as an ExecutionException and a cancel as a
            // CancellationException, and both reach handleError.
            pending.get(); //blocks until the work is done or cancelled
        } catch (Exception e) {
            handleError(e);
        } finally {
            cleanup();
            // Each instance uses its executor exactly once, so a task object cannot be run again.
            executor.shutdown();
        }
        onWorkDone();
        return null;
    }

    void handleError(Exception e) {
        e.printStackTrace();
    }

    abstract void prepare(Params[] params);

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (pending != null) {
            pending.cancel(true);
        }
    }

    abstract void doWork() throws IOException;

    abstract void cleanup();

    abstract void onWorkDone();
}
