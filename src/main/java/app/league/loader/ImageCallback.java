package app.league.loader;

import app.model.KeyValue;

/** Defines the required interface for classes that want to know when an image was downloaded. */
public interface ImageCallback {

    /** The download of the image ended; downloaded tells whether the file is now in the file store. */
    void onImageChanged(KeyValue image, boolean downloaded);
}
