package app.fragments;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import app.Harness;
import de.tvoppum.app.R;
import de.renritia.activity.MainActivity;
import de.renritia.widget.scrollable.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

/**
 * Starts the team screen as Android does, on a screen tall enough for every row of a tab, and
 * reads the rows its lists lay out.
 */
@Config(qualifiers = "h2000dp")
public abstract class TabScreen extends Harness {
    protected MainActivity activity;

    protected MainActivity start() throws Exception {
        // A launcher-style intent. setup() runs create, start, postCreate, resume and visible in
        // order.
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shown();
        return activity;
    }

    /** Waits until the loading screen gave way to the tabs and they are laid out. */
    protected void shown() throws Exception {
        waitUntil(() -> activity.findViewById(R.id.pager).getVisibility() == View.VISIBLE);
        // Becoming visible is not enough for this check. The extra settle lets the lists lay out
        // their rows.
        settle(300);
    }

    /** The wrapped list view of a tab (its children are rows with their headers, then the footers). */
    protected ListView list(int listId) {
        // The wrapped ListView's children are the laid-out rows wrapped with their headers,
        // followed by footer views.
        return ((StickyListHeadersListView) activity.findViewById(listId)).getWrappedList();
    }

    /** The row views of a tab's list as laid out, without headers and footers. */
    protected List<View> rows(int listId) {
        List<View> rows = new ArrayList<>();
        ViewGroup list = list(listId);
        // Only children that are laid out are seen, so a row is missing unless the screen is tall
        // enough to fit it.
        for (int i = 0; i < list.getChildCount(); i++) {
            // Footers are not WrapperViews and are skipped. Each WrapperView yields its row
            // without the header.
            if (list.getChildAt(i) instanceof WrapperView) {
                rows.add(((WrapperView) list.getChildAt(i)).getItem());
            }
        }
        return rows;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Replaces text in a file of the server's data; returns the old content for restoring. */
    protected static String edit(String file, String from, String to) throws Exception {
        Path path = data.resolve(file);
        String old = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        // Fails loudly when the text is absent, so a change in the data file cannot turn the edit
        // into a silent no-op.
        if (!old.contains(from)) {
            throw new AssertionError(from + " not in " + file);
        }
        // replace() changes every occurrence, not just the first.
        Files.write(path, old.replace(from, to).getBytes(StandardCharsets.UTF_8));
        return old;
    }

    protected static void restore(String file, String content) throws Exception {
        // Writes back the whole content that edit() returned.
        Files.write(data.resolve(file), content.getBytes(StandardCharsets.UTF_8));
    }
}
