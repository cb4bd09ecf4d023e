package app.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * A staff member or club official with contact details.
 */
public class Official extends Player {
    public String phone;
    public String mobile;
    public String email;
    public String education;

    public int getContactCount() {
        // Counts the non-empty phone, mobile and e-mail fields, giving 0 to 3.
        return (TextUtils.isEmpty(phone) ? 0 : 1) + (TextUtils.isEmpty(mobile) ? 0 : 1) + (TextUtils.isEmpty(email) ? 0 : 1);
    }

    /**
     * Mails the e-mail address and dials any other value.
     */
    public void startContact(Context context, String value) {
        // Only a value equal to email opens mailto. Every other value dials. A null value throws.
        Intent intent = value.equals(email)
                ? new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + value))
                : new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + value));
        // Throws ActivityNotFoundException when no app handles the intent.
        context.startActivity(intent);
    }
}
