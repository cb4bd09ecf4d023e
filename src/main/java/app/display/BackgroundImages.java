/*
 * Maps file names to paths in the app's files directory, optionally inside a subfolder, and reads,
 * writes and decodes those files. Images are looked up by name with ".png" appended and shown in
 * an ImageView with the background's alpha. Read failures turn into null, and write failures are
 * printed and swallowed. Many public methods only forward to setViewImage, readFile or writeFile.
 */
package app.display;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.model.TeamBackground;
import de.renritia.activity.Application;

/**
 * The app's file store: downloaded files by folder in the app's files directory, text files, and
 * images for views. Image names from the settings are stored as "<name>.png".
 */
public class BackgroundImages {

    private static File getFile(String fileName, String folder) {
        // A null or empty folder means the files directory itself; folder "logos" with name
        // "a.png" gives <filesDir>/logos/a.png.
        File dir = folder == null || folder.isEmpty() ? Application.getInstance().getFilesDir() : new File(Application.getInstance().getFilesDir(), folder);
        return new File(dir, fileName);
    }

    public static boolean exists(String fileName, String folder) {
        return getFile(fileName, folder).isFile();
    }

    public static void saveStream(InputStream stream, String fileName, String folder) throws IOException {
        File file = getFile(fileName, folder);
        // Creates the folder on the first save. The boolean result is not checked, and a folder
        // that already exists is left as it is.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read reports the end of the stream.
            while ((read = stream.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            // The input stream is closed even when opening or writing the file fails, so the
            // caller gives up ownership of it by calling this method.
            stream.close();
        }
    }

    /**
     * Null when the file is missing or no image.
     */
    public static Bitmap decodeFile(String fileName, String folder, BitmapFactory.Options options) {
        File file = getFile(fileName, folder);
        // The isFile check returns null for missing paths and directories without decoding;
        // BitmapFactory itself returns null for data it cannot decode.
        return file.isFile() ? BitmapFactory.decodeFile(file.getPath(), options) : null;
    }

    public static Bitmap getBitmap(String name) {
        return loadBitmap(name, null);
    }

    public static Bitmap loadBitmap(String name, String folder) {
        // A null name gives null without touching the disk; otherwise the name "logo" is read from
        // logo.png.
        return name == null ? null : decodeFile(name + ".png", folder, null);
    }

    public static String readFile(String fileName) {
        try {
            // Reads the whole file from the files directory root as UTF-8. A missing or unreadable
            // file gives null, which AppState treats as no saved data.
            return new String(Files.readAllBytes(getFile(fileName, null).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static String readString(String fileName) {
        return readFile(fileName);
    }

    public static void writeFile(String fileName, String text) {
        try {
            // Replaces any existing content. On failure the stack trace is printed and the caller
            // is not told.
            Files.write(getFile(fileName, null).toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void writeString(String fileName, String text) {
        writeFile(fileName, text);
    }

    /**
     * Shows the background's image with its opacity in the view, or clears the view when there
     * is no background or no such image.
     */
    public static void setViewImage(View root, int viewId, TeamBackground background) {
        ImageView view = root.findViewById(viewId);
        // Layouts without this view are left unchanged.
        if (view == null) {
            return;
        }
        Bitmap bitmap = background == null ? null : getBitmap(background.image);
        // Setting a null bitmap clears any image shown before.
        view.setImageBitmap(bitmap);
        if (bitmap != null) {
            // The alpha is applied only when an image is shown, so a cleared view keeps its
            // earlier alpha.
            view.setAlpha(background.alpha);
        }
    }

    public static void applyImageToView(View root, int viewId, TeamBackground background) {
        setViewImage(root, viewId, background);
    }

    public static void applyBackground(Activity activity, int viewId, TeamBackground background) {
        // Searches the whole window through its decor view, so the id can sit anywhere in the
        // activity's layout.
        setViewImage(activity.getWindow().getDecorView(), viewId, background);
    }

    public static void applyImage(Activity activity, int viewId, TeamBackground background) {
        applyBackground(activity, viewId, background);
    }

    public static void loadImage(Activity activity, int viewId, TeamBackground background) {
        applyBackground(activity, viewId, background);
    }

    public static void loadBackground(Activity activity, int viewId, TeamBackground background) {
        applyBackground(activity, viewId, background);
    }
}
