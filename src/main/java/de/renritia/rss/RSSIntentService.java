/*
 * Downloads the configured news feed on the IntentService worker thread, parses it into NewsItem
 * objects and hands them back through the ResultReceiver passed as the "receiver" extra. On a
 * parse, I/O or date error, the error is logged and the result is still sent, with a null "items"
 * list, so callers get a reply in every case. The result code is always 0.
 */
package de.renritia.rss;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.List;

import app.calendar.DebugLog;

import org.xmlpull.v1.XmlPullParserException;

import app.display.AppSettings;
import news.NewsItem;
import news.RssFeedParser;

public class RSSIntentService extends IntentService {

    public RSSIntentService() {
        super("RssService");
    }

    /**
     * Opens a connection for the URL and returns its stream; the caller owns the stream and closes
     * it, as onHandleIntent does with try-with-resources.
     */
    public InputStream fetchStream(String urlString) throws IOException {
        URL url = new URL(urlString);
        URLConnection conn = url.openConnection();
        return conn.getInputStream();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        List<NewsItem> items = null;
        Bundle bundle = null;

        try {
            DebugLog.log(this, "onHandleIntent", "Getting news feed...");

            RssFeedParser parser = new RssFeedParser();
            try (InputStream in = fetchStream(AppSettings.getInstance().news_feed_url)) {
                items = parser.parse(this, in);
            }
        } catch (XmlPullParserException e) {
            DebugLog.log(this, "onHandleIntent", "Error parsing feed");
            e.printStackTrace();
        } catch (IOException e) {
            DebugLog.log(this, "onHandleIntent", "Error getting feed");
            e.printStackTrace();
        } catch (ParseException e) {
            DebugLog.log(this, "onHandleIntent", "Error parsing date/time");
            e.printStackTrace();
        }

        DebugLog.log(this, "onHandleIntent", "Finished getting news feed, bundling...");

        bundle = new Bundle();
        bundle.putSerializable("items", (Serializable) items);

        ResultReceiver receiver = intent.getParcelableExtra("receiver");

        DebugLog.log(this, "onHandleIntent", "Finished bundling, sending to invoker...");

        // Without a receiver, the parsed items are dropped.
        if (receiver != null) {
            receiver.send(0, bundle);
        }
    }

}
