// Stand-in for the mcsoxford RSS item: one <item> of an RSS 2.0 feed.
package org.mcsoxford.rss;

import android.net.Uri;

import java.util.Date;

/**
 * Thumbnails and categories aren't kept.
 */
public class RSSItem {
    String title = "";
    String description;
    String content;
    Uri link;
    Date pubDate;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getContent() {
        return content;
    }

    public Uri getLink() {
        return link;
    }

    public Date getPubDate() {
        return pubDate;
    }
}
