/*
 * Opens the about screen on its own and checks its name, version line and imprint text. It then
 * fires the imprint's clickable spans in order: the first starts a view intent for a web address,
 * the second a mailto intent.
 */
package de.renritia.activity;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.Harness;
import de.tvoppum.app.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AboutActivityTest extends Harness {

    @Test
    public void showsVersionAndImprintWithLinks() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("TV Oppum", ((TextView) about.findViewById(R.id.about_app_name)).getText().toString());
        assertEquals("Version 1.0 (1)", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        TextView imprint = about.findViewById(R.id.about_imprint);
        String text = imprint.getText().toString();
        assertTrue(text, text.contains("Turnverein Oppum e.V.") && text.contains("VR 1234") && text.contains("info@example.org"));

        // getSpans only finds the links because the imprint text is Spanned; three are expected,
        // and the first two are clicked.
        ClickableSpan[] links = ((Spanned) imprint.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(3, links.length);
        links[0].onClick(imprint);
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.org/tvoppum", web.getDataString());
        links[1].onClick(imprint);
        assertEquals("mailto:info@example.org", shadowOf(about).getNextStartedActivity().getDataString());
    }
}
