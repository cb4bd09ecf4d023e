/*
 * Fills the about screen from the AppSettings singleton. The name and version go into their own
 * views, and one HTML block with the web site, the imprint lines, a mail link and the disclaimer
 * goes into the imprint view. appendLink records each link in the order its anchor is written, and
 * that order pairs each anchor with its click handler. reconfigure rebuilds everything from the
 * current settings.
 */
package de.renritia.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.calendar.CalendarUtils;
import app.display.AppSettings;
import de.tvoppum.app.R;

/**
 * The app's name and version, the club's web site and the imprint from the settings; the web
 * site, the e-mail address and the disclaimer's link open when tapped.
 */
public class AboutActivity extends BaseDrawerActivity {

    @Override
    protected int getDrawerSelectedId() {
        return R.id.action_about;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        showAbout();
    }

    @Override
    protected void reconfigure() {
        super.reconfigure();
        // Rewrites every view, so the screen matches the settings as they are now.
        showAbout();
    }

    private void showAbout() {
        AppSettings settings = AppSettings.getInstance();
        ((TextView) findViewById(R.id.about_app_name)).setText(CalendarUtils.getAppName());
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, CalendarUtils.getVersionName(), CalendarUtils.getVersionCode()));

        StringBuilder html = new StringBuilder();
        List<String> links = new ArrayList<>();
        appendLink(html, links, settings.own_web_site, settings.own_web_site);
        // The imprint heading always appears; the blank line before it appears only when a web
        // site link came first.
        html.append(html.length() > 0 ? "<br><br>" : "").append("<b>").append(TextUtils.htmlEncode(getString(R.string.about_imprint))).append("</b>");
        for (String line : new String[]{settings.imprint_company, settings.imprint_address, settings.imprint_represented,
                settings.imprint_register, settings.imprint_supervisory, settings.imprint_vat, settings.imprint_phone}) {
            if (!TextUtils.isEmpty(line)) {
                // Blank lines are skipped, and htmlEncode keeps characters such as < or & from
                // being read as markup.
                html.append("<br>").append(TextUtils.htmlEncode(line));
            }
        }
        // The anchor shows the plain address while the link gets the mailto: prefix; with no
        // address, nothing is added.
        appendLink(html, links, settings.imprint_email, TextUtils.isEmpty(settings.imprint_email) ? null : "mailto:" + settings.imprint_email);
        if (!TextUtils.isEmpty(settings.imprint_disclaimer)) {
            html.append("<br><br>").append(TextUtils.htmlEncode(settings.imprint_disclaimer));
        }
        appendLink(html, links, settings.imprint_disclaimer_links, settings.imprint_disclaimer_links);

        Runnable[] onClick = new Runnable[links.size()];
        // onClick[i] opens links.get(i), and each lambda captures its own link.
        for (int i = 0; i < onClick.length; i++) {
            String link = links.get(i);
            onClick[i] = () -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
        CalendarUtils.setHtmlWithLinks((TextView) findViewById(R.id.about_imprint), html.toString(), onClick);
    }

    /** Appends a line with a link, and the link to the list in the order of the text. */
    private static void appendLink(StringBuilder html, List<String> links, String text, String link) {
        // Without a link the text is dropped too, so links stays in step with the anchors.
        if (TextUtils.isEmpty(link)) {
            return;
        }
        html.append(html.length() > 0 ? "<br>" : "").append("<a href=\"").append(TextUtils.htmlEncode(link)).append("\">").append(TextUtils.htmlEncode(text)).append("</a>");
        links.add(link);
    }
}
