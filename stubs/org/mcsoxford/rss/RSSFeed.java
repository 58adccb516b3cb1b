// Stand-in for the mcsoxford RSS feed: the items of one RSS 2.0 channel in document order.
package org.mcsoxford.rss;

import java.util.ArrayList;
import java.util.List;

public class RSSFeed {
    /**
     * Channel fields are not kept.
     */
    final List<RSSItem> items = new ArrayList<RSSItem>();

    public List<RSSItem> getItems() {
        return items;
    }
}
