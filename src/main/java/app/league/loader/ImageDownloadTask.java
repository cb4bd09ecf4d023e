package app.league.loader;

import android.os.AsyncTask;

import app.display.AppSettings;
import app.model.KeyValue;

/* Downloads one image of the settings or squads into a folder of the file store. */
public class ImageDownloadTask extends AsyncTask<Void, Void, Boolean> {
    private final ImageCallback callback;
    private final String folder;
    private final KeyValue file;

    public ImageDownloadTask(ImageCallback callback, String folder, KeyValue file) {
        this.callback = callback;
        this.folder = folder;
        this.file = file;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Runs on an AsyncTask background thread.
        return AppSettings.downloadFile(file, folder);
    }

    @Override
    protected void onPostExecute(Boolean downloaded) {
        // Called on the main thread once the download has ended, whether it succeeded or not.
        callback.onImageChanged(file, downloaded);
    }
}
