package de.renritia.activity.visit;

import android.app.Activity;
import android.content.Intent;

import app.squad.StyledActionBarActivity;

// TODO(skeleton): the screen is written by its issue.
public class QRCodeActivity extends StyledActionBarActivity {
    public static void onScanResult(Activity activity, int resultCode, Intent data) {
    }
}
