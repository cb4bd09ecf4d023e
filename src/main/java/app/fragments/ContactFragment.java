/*
 * Adds a contact action to pagers of officials: choosing it collects the shown official's
 * non-empty phone, mobile and email into parallel arrays of values and labels, shows the labels in
 * a dialog, and hands the picked value to the official's startContact.
 */
package app.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.MenuItem;

import de.tvoppum.app.R;

import app.model.DataItem;
import app.model.Official;

abstract public class ContactFragment<T extends DataItem> extends ViewPagerFragment<Official, T> {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_contact:
            if (items == null) return false;
            // position is the page last selected in the pager, so the dialog targets the official
            // currently on screen.
            final Official squadMember = items[position];

            if (squadMember == null || squadMember.getContactCount() == 0) return false;

            // Both arrays are sized by getContactCount, and the checks below fill them in the
            // fixed order phone, mobile, email, with titles[k] labelling contactItems[k]; with
            // only a mobile and an email, index 0 is the mobile and index 1 the email.
            final String[] contactItems = new String[squadMember.getContactCount()];
            final String[] titles = new String[squadMember.getContactCount()];
            int i = 0;

            if (!TextUtils.isEmpty(squadMember.phone)) {
                contactItems[i] = squadMember.phone;
                titles[i] = getString(R.string.staff_phone);
                ++i;
            }

            if (!TextUtils.isEmpty(squadMember.mobile)) {
                contactItems[i] = squadMember.mobile;
                titles[i] = getString(R.string.staff_mobile);
                ++i;
            }

            if (!TextUtils.isEmpty(squadMember.email)) {
                contactItems[i] = squadMember.email;
                titles[i] = getString(R.string.staff_email);
            }

            final AlertDialog.Builder contactDialog = new AlertDialog.Builder(getContext());
            contactDialog.setTitle(R.string.staff_contact);
            // The lambda captures the value array, so the index the user picks maps back to the
            // matching number or address.
            contactDialog.setItems(titles, (d, num) -> onContactChosen(contactItems, squadMember, d, num));
            contactDialog.setNegativeButton(R.string.dialog_cancel, null);
            AlertDialog dialog = contactDialog.create();
            dialog.show();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void onContactChosen(String[] contactItems, Official squadMember, DialogInterface dialog, int num) {
        // The bound check keeps the index inside the value array; the dialog is dismissed whether
        // or not a contact was started.
        if (num < contactItems.length) {
            squadMember.startContact(getContext(), contactItems[num]);
        }

        dialog.dismiss();
    }

}
