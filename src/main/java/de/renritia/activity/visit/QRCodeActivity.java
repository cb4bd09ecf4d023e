package de.renritia.activity.visit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import app.calendar.DebugLog;
import app.display.AppState;
import app.model.Game;
import app.squad.StyledActionBarActivity;
import de.renritia.activity.DetailActivity;
import de.tvoppum.app.R;

/**
 * Scans the QR code shown at a game's entrance: the device's camera takes a picture, the code in
 * it is read and its text is the result. The text names the game as "leagueID/gameID";
 * onScanResult opens that game's visitor contact form.
 */
public class QRCodeActivity extends StyledActionBarActivity {

    private static final int REQUEST_PICTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_PICTURE);
        }
    }

    /**
     * The camera returns a small picture in "data". A picture without a readable code gives an
     * empty text, no picture a cancelled scan.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICTURE) {
            return;
        }
        Bitmap picture = resultCode == RESULT_OK && data != null && data.getExtras() != null ? (Bitmap) data.getExtras().get("data") : null;
        if (picture == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(getPackageName() + ".qrcode", decode(picture)));
        }
        finish();
    }

    /** The text of the QR code in the picture, or "" if none is read. */
    private static String decode(Bitmap picture) {
        int[] pixels = new int[picture.getWidth() * picture.getHeight()];
        picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(picture.getWidth(), picture.getHeight(), pixels)))).getText();
        } catch (NotFoundException | ChecksumException | FormatException e) {
            DebugLog.log(QRCodeActivity.class, "decode", "No QR code read: " + e);
            return "";
        }
    }

    /**
     * Opens the contact form of the loaded game the scanned code names; a cancelled scan or a code
     * naming no loaded game is told in a toast.
     */
    public static void onScanResult(Activity activity, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            Toast.makeText(activity, R.string.qrcode_cancelled, Toast.LENGTH_SHORT).show();
            return;
        }
        String[] ids = String.valueOf(data.getStringExtra(activity.getPackageName() + ".qrcode")).split("/");
        Game game = ids.length == 2 ? AppState.getInstance().findGame(ids[0], ids[1]) : null;
        if (game == null) {
            Toast.makeText(activity, R.string.qrcode_unknown, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(activity, DetailActivity.class);
        intent.putExtra(activity.getPackageName() + ".game", game);
        intent.putExtra(activity.getPackageName() + DetailActivity.EXTRA_CONTACT_FORM, true);
        activity.startActivity(intent);
    }
}
