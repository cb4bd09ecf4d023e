/*
 * Positive-button handler for the delete dialog built by DeleteClickListener; it reads the adapter
 * and row position from that listener and asks the adapter's activity to remove the entry.
 */
package app.ui;

import android.content.DialogInterface;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {

    final DeleteClickListener deleteListener;

    ConfirmDeleteListener(DeleteClickListener deleteListener){
        this.deleteListener = deleteListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The bounds check is repeated at confirmation time because the list is shared and the
        // dialog stays open between the click that built it and this answer.
        if(deleteListener.adapter.items != null &&
                (deleteListener.adapter.items.size() > deleteListener.position)) {
            deleteListener.adapter.activity.removeEntry(deleteListener.position);
        }
    }
}
