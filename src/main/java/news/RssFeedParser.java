package news;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.display.AppSettings;

/**
 * Reads the items of an RSS 2.0 feed in feed order: title, link, description and pubDate, the
 * date in the settings' news_feed_date_format and news_feed_date_locale.
 */
public class RssFeedParser {

    public List<NewsItem> parse(Context context, InputStream in) throws XmlPullParserException, IOException, ParseException {
        AppSettings settings = AppSettings.getInstance();
        // Day and month names are read in the settings' locale. A new format per call, as
        // SimpleDateFormat keeps state while parsing.
        SimpleDateFormat dateFormat = new SimpleDateFormat(settings.news_feed_date_format, new Locale(settings.news_feed_date_locale));

        XmlPullParser parser = Xml.newPullParser();
        // With no encoding given, the parser takes it from the XML declaration.
        parser.setInput(in, null);

        List<NewsItem> items = new ArrayList<>();
        NewsItem item = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // Handled before the START_TAG check, so a finished item is added in feed order.
            if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                items.add(item);
                item = null;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if ("item".equals(name)) {
                item = new NewsItem();
            } else if (item != null) {
                // the channel's own title and link come before the first item and are skipped
                switch (name) {
                    case "title":
                        item.title = parser.nextText().trim();
                        break;
                    case "link":
                        item.link = absoluteLink(parser.nextText().trim(), settings.news_feed_base_url);
                        break;
                    case "description":
                        item.text = parser.nextText().trim();
                        break;
                    case "pubDate":
                        // A pubDate that does not match the format throws ParseException, and the
                        // whole parse ends without a list.
                        item.date = dateFormat.parse(parser.nextText().trim());
                        break;
                }
            }
        }
        return items;
    }

    /**
     * A link without a scheme is taken as a path below the feed's base URL.
     */
    private static String absoluteLink(String link, String baseUrl) {
        // The base and the link are joined as they are, with no slash added in between. A base
        // without a trailing slash therefore needs links that start with one.
        if (link.contains("://") || baseUrl == null) {
            return link;
        }
        return baseUrl + link;
    }
}
