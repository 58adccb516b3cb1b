/*
 * Shows the feeds of the shared FeedList singleton in a list and opens the one the user taps. The
 * constructor inflates channels_view into this layout and builds a FeedAdapter over the
 * singleton's feedList. Each tapped row goes to showFeed, which starts ShowRSSActivity. The feed's
 * name, RSS URL and encoding are passed as the extras "title", "url" and "encoding".
 */
package com.fenvino.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.fenvino.ShowRSSActivity;
import com.fenvino.adapters.FeedAdapter;
import com.fenvino.base.R;
import com.fenvino.data.FeedItem;
import com.fenvino.data.FeedList;

public class NewsView extends RelativeLayout{

    ListView lvFeeds;
    FeedList feedList;
    FeedAdapter feedAdapter;
    SharedPreferences prefs;

    public NewsView(final Context context) {
	super(context);

	// init shared preference object
	prefs = context.getSharedPreferences("news", Context.MODE_PRIVATE);

	LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.channels_view, this);

        setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

	// UI
	feedList = FeedList.getInstance();
	lvFeeds = (ListView) findViewById(R.id.lvChannels);
	// The adapter is given the singleton's own feedList field, so the list shows whatever that
	// object holds when the adapter reads it.
	feedAdapter = new FeedAdapter(context, feedList.feedList);
	lvFeeds.setAdapter(feedAdapter);

	lvFeeds.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	    @Override
	    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

		// The row position is mapped to its item through the adapter that backs the list.
		showFeed(feedAdapter.getItem(position));
	    }
	});
    }

    /**
     * Protected, so a subclass can change what a tap opens; the receiving activity reads the three
     * extras by these exact keys.
     */
    protected void showFeed(final FeedItem feedItem) {

	Intent intent = new Intent(getContext(), ShowRSSActivity.class);
	intent.putExtra("title", feedItem.name);
	intent.putExtra("url", feedItem.rssUrl);
	intent.putExtra("encoding", feedItem.encoding);

	getContext().startActivity(intent);
    }
}
