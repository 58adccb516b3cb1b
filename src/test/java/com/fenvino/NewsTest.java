/*
 * Robolectric tests of the news feature: the fixed feed list on the fourth page, ShowRSSActivity
 * loading a feed served by LocalServer, and the item views it opens. A loaded feed must fill the
 * item list and dismiss its progress dialog. Tapping an item starts ShowNewsActivity with the
 * item's text, and its "more" button opens the item link. A feed path the server does not know
 * gets a 404, which must close the progress dialog and raise an error toast.
 */
package com.fenvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class NewsTest extends AppTestBase {
    /**
     * A pubDate in the form the test's SimpleDateFormat pattern parses, so the expected subtitle
     * can be derived from it.
     */
    private static final String DATE = "Mon, 02 Jan 2017 12:00:00 GMT";
    /**
     * The first item has both description and content:encoded plus a date; the second has only a
     * description, to check the fallbacks.
     */
    private static final String RSS = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel><title>T</title>"
            + "<item><title>First</title><link>http://news.example/1</link><description>short one</description>"
            + "<content:encoded><![CDATA[<p>full one</p>]]></content:encoded><pubDate>" + DATE + "</pubDate></item>"
            + "<item><title>Second</title><link>http://news.example/2</link><description>only two</description></item>"
            + "</channel></rss>";

    /**
     * Builds a fresh row through the adapter with no recycled view and reads one TextView from it.
     */
    private static String text(ListView lv, int pos, int id) {
        return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(id)).getText().toString();
    }

    /**
     * Only create() runs, which is enough for the progress dialog to be showing before the test
     * checks it.
     */
    private ShowRSSActivity openFeed(String path) {
        Intent i = new Intent(app, ShowRSSActivity.class).putExtra("title", "Music News")
                .putExtra("url", server.url(path)).putExtra("encoding", "utf-8");
        return Robolectric.buildActivity(ShowRSSActivity.class, i).create().get();
    }

    @Test
    public void feedListOpensItemsAndItemOpensText() throws Exception {
        launch();
        // The feeds page lists three fixed feeds, each row with a visible image.
        ListView feeds = (ListView) activity.views[3].findViewById(R.id.lvChannels);
        String[] names = {"Music News", "Radio Blog", "Musiknachrichten"};
        assertEquals(names.length, feeds.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(feeds, i, R.id.tvListFeedTitle));
            assertEquals(View.VISIBLE, feeds.getAdapter().getView(i, null, feeds).findViewById(R.id.ivListImage).getVisibility());
        }
        shadowOf(feeds).performItemClick(0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowRSSActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Music News", open.getStringExtra("title"));
        // The real feed URL is only checked here; the content is then served from the local
        // /rss.xml.
        assertEquals("http://news.example/music/rss.xml", open.getStringExtra("url"));
        assertEquals("utf-8", open.getStringExtra("encoding"));

        server.file("/rss.xml", "application/rss+xml", RSS);
        ShowRSSActivity rss = openFeed("/rss.xml");
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        final ListView items = (ListView) rss.findViewById(R.id.lvItems);
        // Both items must be present and the progress dialog gone before rows are read.
        waitUntil("items", () -> items.getAdapter().getCount() == 2 && !progress.isShowing());
        assertEquals("Music News", ((TextView) rss.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("First", text(items, 0, R.id.tvListItemTitle));
        // The subtitle is the parsed pubDate rendered with toLocaleString, so the expected value
        // is computed the same way and does not depend on the host's zone.
        assertEquals(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH).parse(DATE).toLocaleString(),
                text(items, 0, R.id.tvListItemSubTitle));
        assertEquals("Second", text(items, 1, R.id.tvListItemTitle));
        // An item without pubDate gets an empty subtitle.
        assertEquals("", text(items, 1, R.id.tvListItemSubTitle));

        // Item 1 has no content:encoded, so its plain description is passed on; item 0 passes the
        // HTML from content:encoded instead of "short one".
        shadowOf(items).performItemClick(1);
        assertEquals("only two", shadowOf(rss).getNextStartedActivity().getStringExtra("description"));
        shadowOf(items).performItemClick(0);
        Intent news = shadowOf(rss).getNextStartedActivity();
        assertEquals(ShowNewsActivity.class.getName(), news.getComponent().getClassName());
        assertEquals("First", news.getStringExtra("title"));
        assertEquals("<p>full one</p>", news.getStringExtra("description"));

        // setup() runs the full lifecycle, so the web view has already loaded the HTML when it is
        // checked.
        ShowNewsActivity show = Robolectric.buildActivity(ShowNewsActivity.class, news).setup().get();
        assertEquals("First", ((TextView) show.findViewById(R.id.tvTitle)).getText().toString());
        assertTrue(shadowOf((WebView) show.findViewById(R.id.wvDesctiption)).getLastLoadDataWithBaseURL().data.contains("<p>full one</p>"));
        show.findViewById(R.id.btnMore).performClick();
        Intent view = shadowOf(show).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://news.example/1", view.getDataString());
    }

    @Test
    public void feedThatFailsClosesProgressAndToasts() throws Exception {
        final ShowRSSActivity rss = openFeed("/missing.xml");
        final Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil("error toast", () -> rss.getString(R.string.get_feed_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progress.isShowing());
    }
}
