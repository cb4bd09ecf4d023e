/*
 * Starts RSSIntentService with a ResultReceiver bound to the main looper, so the service's answer
 * reaches showItems on the UI thread. showItems toggles the empty view and installs an adapter
 * that fills one news_row per item. A tap on a row passes its item to openLink.
 */
package de.renritia.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

import app.calendar.CalendarUtils;
import app.display.AppSettings;
import de.renritia.rss.RSSIntentService;
import de.tvoppum.app.R;
import news.NewsItem;

/**
 * The club's news feed: RSSIntentService fetches it, the items are listed with title, date and
 * text, and a tap opens the item's article. A feed that could not be read shows "no news".
 */
public class NewsActivity extends BaseDrawerActivity {

    @Override
    protected int getDrawerSelectedId() {
        return R.id.action_news;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        initWatermark();

        ListView list = findViewById(R.id.news_list);
        list.setOnItemClickListener((parent, view, position, id) -> openLink((NewsItem) parent.getItemAtPosition(position)));

        Intent intent = new Intent(this, RSSIntentService.class);
        // A Handler on the main looper runs onReceiveResult on the UI thread, where showItems may
        // touch views.
        intent.putExtra("receiver", new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            @SuppressWarnings("unchecked")
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // The list arrives serialized under "items"; a missing key gives null, which is
                // shown as empty.
                showItems((List<NewsItem>) resultData.getSerializable("items"));
            }
        });
        startService(intent);
    }

    /**
     * The service sends null when the feed could not be fetched or parsed.
     */
    private void showItems(List<NewsItem> items) {
        // The answer can arrive after the screen was closed, and then no views are touched.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Null or an empty list shows news_empty and installs no adapter, so the list stays empty.
        boolean empty = items == null || items.isEmpty();
        findViewById(R.id.news_empty).setVisibility(empty ? View.VISIBLE : View.GONE);
        if (empty) {
            return;
        }
        // Built once per answer and captured by every row the adapter draws.
        SimpleDateFormat dateFormat = new SimpleDateFormat(AppSettings.getInstance().news_datetime_format, CalendarUtils.getDefaultLocale());
        ListView list = findViewById(R.id.news_list);
        list.setAdapter(new ArrayAdapter<NewsItem>(this, R.layout.news_row, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when the list offers one.
                View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.news_row, parent, false);
                NewsItem item = getItem(position);
                ((TextView) row.findViewById(R.id.news_title)).setText(item.title);
                ((TextView) row.findViewById(R.id.news_date)).setText(item.date != null ? dateFormat.format(item.date) : "");
                ((TextView) row.findViewById(R.id.news_text)).setText(item.text);
                return row;
            }
        });
    }

    private void openLink(NewsItem item) {
        // An item without a link ignores the tap.
        if (item.link != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.link)));
        }
    }
}
