// Stand-in for the mcsoxford RSS reader: fetches a feed over HTTP and parses RSS 2.0 with the platform's XmlPullParser.
package org.mcsoxford.rss;

import android.net.Uri;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RSSReader {
    private static final String CONTENT_NS = "http://purl.org/rss/1.0/modules/content/";

    public RSSFeed load(String uri) throws RSSReaderException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(uri).openConnection();
            // Any 2xx status passes here, whereas the library accepts only 200 OK.
            if (conn.getResponseCode() / 100 != 2)
                throw new RSSReaderException("HTTP " + conn.getResponseCode() + " for " + uri, null);
            InputStream in = conn.getInputStream();
            try {
                return parse(in);
            } finally {
                in.close();
            }
        } catch (RSSReaderException e) {
            throw e;
        } catch (Exception e) {
            // Failures are wrapped in this checked exception, where the library throws its
            // unchecked RSSFault.
            throw new RSSReaderException("Can't read feed " + uri, e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private RSSFeed parse(InputStream in) throws Exception {
        XmlPullParser p = Xml.newPullParser();
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        p.setInput(in, null);
        RSSFeed feed = new RSSFeed();
        RSSItem item = null;
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            if (e == XmlPullParser.END_TAG && "item".equals(p.getName()) && p.getNamespace().length() == 0) {
                feed.items.add(item);
                item = null;
            }
            if (e != XmlPullParser.START_TAG) continue;
            String name = p.getName();
            boolean plain = p.getNamespace().length() == 0;
            if (plain && "item".equals(name)) item = new RSSItem();
            else if (item == null) continue;
            else if (plain && "title".equals(name)) item.title = p.nextText().trim();
            else if (plain && "description".equals(name)) item.description = p.nextText();
            else if (plain && "link".equals(name)) item.link = Uri.parse(p.nextText().trim());
            else if (plain && "pubDate".equals(name)) item.pubDate = date(p.nextText().trim());
            else if (CONTENT_NS.equals(p.getNamespace()) && "encoded".equals(name)) item.content = p.nextText();
        }
        return feed;
    }

    private static Date date(String text) {
        for (String f : new String[]{"EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z"}) {
            try {
                return new SimpleDateFormat(f, Locale.ENGLISH).parse(text);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }
}
