/*
 * Lists the items of an RSS feed whose URL arrives in intent extras, and opens ShowNewsActivity
 * for a tapped item. onCreate sets up the list and a cancelable progress dialog, then getFeed
 * loads the feed on a new thread. Success and failure both go back to the UI thread through
 * handler: postUpdate fills the adapter, while showError cancels the dialog. Cancelling triggers
 * onCancel and so finishes the activity.
 */
package com.fenvino;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvino.adapters.NewsAdapter;
import com.fenvino.base.R;

import java.util.ArrayList;
import java.util.List;

import org.mcsoxford.rss.RSSFeed;
import org.mcsoxford.rss.RSSItem;
import org.mcsoxford.rss.RSSReader;

public class ShowRSSActivity extends Activity implements DialogInterface.OnCancelListener {
	ListView lvNews;
	NewsAdapter newsAdapter;
	ArrayList<RSSItem> news = new ArrayList<RSSItem>();
	/**
	 * Created during activity construction on the main thread, so posted runnables run there and
	 * may touch views.
	 */
	Handler handler = new Handler();
	ProgressDialog progressDialog;

	/**
	 * Replaces the adapter's items with the loaded list, then dismisses the dialog on the UI
	 * thread.
	 */
	private void postUpdate(final List<RSSItem> rssFeed) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
				newsAdapter.clear();
				for (RSSItem rss : rssFeed) {

					newsAdapter.add(rss);
				}
				newsAdapter.notifyDataSetInvalidated();
			}
		});
	}

	/**
	 * The network load runs off the main thread. Any exception, including a null feed, takes the
	 * showError path.
	 */
	protected void getFeed(final String path, final String encoding) {
		new Thread(new Runnable() {
			public void run() {
				RSSReader reader = new RSSReader();
				try {
					RSSFeed feed = reader.load(path);
					postUpdate(feed.getItems());
				} catch (Exception e) {

					e.printStackTrace();
					showError();
				}
			}
		}).start();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
		finish();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rss_view);

		if (getIntent().getExtras() != null) {
			String title = getIntent().getStringExtra("title");
			String path = getIntent().getStringExtra("url");
			String encoding = getIntent().getStringExtra("encoding");

			((TextView) findViewById(R.id.tvTitle)).setText(title);

			lvNews = (ListView) findViewById(R.id.lvItems);
			newsAdapter = new NewsAdapter(this, new ArrayList<RSSItem>());

			lvNews.setAdapter(newsAdapter);

			lvNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					showRss(newsAdapter.getItem(position));
				}
			});

			// The cancel listener is set after show(), but before the feed thread can post its
			// cancel() back to the UI thread.
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getApplicationContext().getResources()
					.getString(R.string.loading_news));
			progressDialog.setCancelable(true);
			progressDialog.show();
			progressDialog.setOnCancelListener(this);

			getFeed(path, encoding);
		} else {
			finish();
		}

	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {

		super.onStop();
	}

	protected void showError() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// cancel() rather than dismiss() is used so onCancel runs and the activity
				// finishes after the toast appears.
				progressDialog.cancel();
				Toast.makeText(ShowRSSActivity.this, R.string.get_feed_error,
						Toast.LENGTH_SHORT).show();

			}
		});

	}

	protected void showRss(RSSItem item) {
		// Items with an empty title are ignored on tap.
		if (item.getTitle().length() != 0) {
			Intent intent = new Intent(this, ShowNewsActivity.class);
			intent.putExtra("title", item.getTitle());
			// Full content is preferred. The description is used only when the item has no
			// content.
			intent.putExtra("description",
					item.getContent() != null ? item.getContent() : item
							.getDescription());
			if (item.getLink() != null)
				intent.putExtra("link", item.getLink().toString());
			startActivity(intent);
		}
	}
}
