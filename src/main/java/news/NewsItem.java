package news;

import java.io.Serializable;
import java.util.Date;

/**
 * One item of the club's news feed, as RSSIntentService hands it to the news screen.
 */
public class NewsItem implements Serializable {
    public String title;
    /** The article's address, made absolute against the feed's base URL. */
    public String link;
    public String text;
    /**
     * Parsed from pubDate; null when the item has none.
     */
    public Date date;
}
