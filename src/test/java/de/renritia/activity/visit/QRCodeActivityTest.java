/*
 * Robolectric tests of the QR code scan flow: the drawer's QR entry starts QRCodeActivity for a
 * result; it asks the camera for a picture, decodes it and finishes with a result that the host
 * passes on to QRCodeActivity.onScanResult. picture renders a real QR code with ZXing, so decoding
 * is actually exercised, and scan plays the camera's answer into a fresh QRCodeActivity. A known
 * "league/game" code opens DetailActivity with the contact-form flag and that game. An unknown
 * code, an unreadable picture or a cancelled camera shows a toast instead.
 */
package de.renritia.activity.visit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;

import com.google.android.material.navigation.NavigationView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.Harness;
import app.model.Game;
import de.renritia.activity.DetailActivity;
import de.renritia.activity.MainActivity;
import de.tvoppum.app.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QRCodeActivityTest extends Harness {

    @Test
    public void scannedCodeOpensTheContactFormOfItsGame() throws Exception {
        MainActivity main = startTeamScreen();
        NavigationView drawer = main.findViewById(R.id.drawer);
        assertTrue(drawer.getMenu().findItem(R.id.action_qrcode).isVisible());
        drawer.getMenu().performIdentifierAction(R.id.action_qrcode, 0);
        settle(200);
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        // The host expects request code 2 when the result comes back.
        assertEquals(2, scan.requestCode);

        ShadowActivity qr = scan(scan.intent, Activity.RESULT_OK, picture("aj-oberliga/105"));
        assertEquals(Activity.RESULT_OK, qr.getResultCode());
        // The scan result goes back to the main screen as the system would deliver it.
        shadowOf(main).receiveResult(scan.intent, qr.getResultCode(), qr.getResultIntent());

        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // Both extras are keyed with the package name as prefix.
        assertTrue(detail.getBooleanExtra(main.getPackageName() + ".contactForm", false));
        Game game = (Game) detail.getSerializableExtra(main.getPackageName() + ".game");
        assertEquals("aj-oberliga", game.league.leagueID);
        assertEquals("105", game.gameID);
        assertEquals("TSV Kaldenkirchen", game.guestTeam.name);
    }

    @Test
    public void unknownCodeUnreadablePictureAndCancelledScanGiveAToast() throws Exception {
        MainActivity main = startTeamScreen();
        // This intent is only used to build QRCodeActivity; the results go to onScanResult
        // directly, not through the main screen.
        Intent request = new Intent(main, QRCodeActivity.class);

        ShadowActivity qr = scan(request, Activity.RESULT_OK, picture("aj-oberliga/999"));
        QRCodeActivity.onScanResult(main, qr.getResultCode(), qr.getResultIntent());
        assertEquals(main.getString(R.string.qrcode_unknown), ShadowToast.getTextOfLatestToast());

        // The reset makes sure the next assertion sees a new toast, since the expected text is the
        // same as before.
        ShadowToast.reset();
        // A blank bitmap holds no code, and it yields the same message as an unknown code.
        qr = scan(request, Activity.RESULT_OK, Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888));
        QRCodeActivity.onScanResult(main, qr.getResultCode(), qr.getResultIntent());
        assertEquals(main.getString(R.string.qrcode_unknown), ShadowToast.getTextOfLatestToast());

        qr = scan(request, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, qr.getResultCode());
        QRCodeActivity.onScanResult(main, qr.getResultCode(), qr.getResultIntent());
        assertEquals(main.getString(R.string.qrcode_cancelled), ShadowToast.getTextOfLatestToast());
        // Any intent left recorded on the main screen must be a camera request, so none of the
        // three failures opened a detail screen.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
        }
    }

    private static MainActivity startTeamScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(3000);
        return main;
    }

    /** Starts the scan screen and hands it the camera's answer, as the host does. */
    private static ShadowActivity scan(Intent request, int resultCode, Bitmap picture) {
        QRCodeActivity activity = Robolectric.buildActivity(QRCodeActivity.class, request).setup().get();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera's thumbnail goes into the "data" extra as a Bitmap; a cancelled capture comes
        // back with no intent at all.
        shadowOf(activity).receiveResult(camera.intent, resultCode, picture == null ? null : new Intent().putExtra("data", picture));
        // The scan screen must finish after any single camera result, successful or not.
        assertTrue(activity.isFinishing());
        return shadowOf(activity);
    }

    /** A camera picture showing the QR code of the text. */
    private static Bitmap picture(String text) throws Exception {
        // Encodes the text as a 160 by 160 module matrix.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 160, 160);
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Row-major index, so for a width of 160 the pixel at x 3, y 2 lands at 2*160+3 =
                // 323.
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
    }
}
