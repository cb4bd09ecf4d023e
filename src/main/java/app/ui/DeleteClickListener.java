/*
 * Click handler for a ticker row's delete button: it builds a cancelable yes/no dialog naming the
 * entry's content and hands the yes answer to ConfirmDeleteListener, which reuses this object's
 * adapter and position.
 */
package app.ui;

import android.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.view.View;

import de.tvoppum.app.R;

import java.util.Map;

import app.calendar.CalendarUtils;

class DeleteClickListener implements View.OnClickListener {

    final LiveTickerAdapter adapter;
    /**
     * Row index captured when the adapter bound the button, later used both to read the item and
     * to remove it.
     */
    final int position;

    DeleteClickListener(LiveTickerAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // No dialog is shown without a context or when the captured position no longer exists in
        // the list.
        if (adapter.context == null || adapter.items == null ||
                (adapter.items.size() <= position)) {
            return;
        }

        Map<String, ?> item = adapter.items.get(position);
        // The entry's content is stored as HTML; converting it and then calling toString drops the
        // markup so the message shows plain text.
        Spanned content = Html.fromHtml(CalendarUtils.toStringOrNull(item.get("content")));
        AlertDialog.Builder builder = new AlertDialog.Builder(adapter.context);
        builder.setTitle(R.string.dialog_delete_ticker_message_title);
        builder.setMessage(String.format(adapter.context.getString(R.string.dialog_delete_ticker_message_text),
                content.toString()));
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.dialog_yes, new ConfirmDeleteListener(this));
        // A null listener leaves the dialog to simply close on "no".
        builder.setNegativeButton(R.string.dialog_no, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
