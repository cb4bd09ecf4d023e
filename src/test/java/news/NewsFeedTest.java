package news;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import app.Harness;
import de.renritia.activity.MainActivity;
import de.renritia.activity.NewsActivity;
import de.renritia.rss.RSSIntentService;
import de.tvoppum.app.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewsFeedTest extends Harness {

    @Test
    public void newsEntryListsTheFeedAndATapOpensTheArticle() throws Exception {
        // Started as the launcher would start it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        settle(3000);
        NavigationView drawer = main.findViewById(R.id.drawer);
        assertTrue(drawer.getMenu().findItem(R.id.action_news).isVisible());
        drawer.getMenu().performIdentifierAction(R.id.action_news, 0);
        settle(300);
        // The drawer entry only queues NewsActivity's intent, so openNews builds the screen from
        // it.
        NewsActivity news = openNews(shadowOf(main).getNextStartedActivity());

        ListView list = news.findViewById(R.id.news_list);
        assertEquals(View.GONE, news.findViewById(R.id.news_empty).getVisibility());
        // The three items come from the feed file that the finally block below copies back.
        assertEquals(3, list.getAdapter().getCount());
        String[] titles = {"Herren 1 gewinnen in Essen", "A-Jugend bleibt Tabellenführer", "Jahreshauptversammlung am 16. Januar"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(list, i, R.id.news_title));
        }
        // pubDate Sat, 06 Dec 2025 21:15:00 +0100, shown in the news_datetime_format and the device's zone
        assertEquals(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").format(
                OffsetDateTime.parse("2025-12-06T21:15+01:00").atZoneSameInstant(ZoneId.systemDefault())),
                text(list, 0, R.id.news_date));

        shadowOf(list).performItemClick(2);
        Intent article = shadowOf(news).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, article.getAction());
        assertEquals("https://example.org/tvoppum/news/3", article.getDataString());
    }

    @Test
    public void aFeedThatFailsShowsNoNews() throws Exception {
        // A cut-off document and an unparsable pubDate must each leave the whole list empty, not
        // just drop the bad item.
        String[] brokenFeeds = {
                "<rss><channel><item><title>cut off",
                "<rss><channel><item><title>T</title><pubDate>gestern</pubDate></item></channel></rss>",
        };
        try {
            for (String feed : brokenFeeds) {
                Files.write(data.resolve("news.xml"), feed.getBytes("UTF-8"));
                NewsActivity news = openNews(new Intent(RuntimeEnvironment.getApplication(), NewsActivity.class));
                assertEquals(View.VISIBLE, news.findViewById(R.id.news_empty).getVisibility());
                assertNull(((ListView) news.findViewById(R.id.news_list)).getAdapter());
            }
        } finally {
            // Restores the three-item feed so later tests that read it still find it.
            Files.copy(Paths.get("stubs/data/news.xml"), data.resolve("news.xml"), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Starts the news screen and, as the host, runs the service it started. */
    private static NewsActivity openNews(Intent intent) throws Exception {
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        // NewsActivity starts RSSIntentService. Robolectric only records the start, so the test
        // runs the service itself.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RSSIntentService.class.getName(), service.getComponent().getClassName());
        // handleIntent does the fetch synchronously on the test thread.
        Robolectric.buildIntentService(RSSIntentService.class, service).create().handleIntent();
        settle(100);
        return news;
    }

    private static String text(ListView list, int position, int id) {
        // A null convertView makes the adapter build a fresh row, so the list need not be laid
        // out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
