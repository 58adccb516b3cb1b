/*
 * Shows one feed entry passed in by intent extras: a title, an HTML description rendered in a
 * WebView, and a button that opens the entry's link in another app. Without extras the screen
 * closes at once. A banner ad is requested each time the screen is created with extras.
 */
package com.fenvino;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.fenvino.base.R;

public class ShowNewsActivity extends Activity {
	
	WebView wvDescription;
	
	/**
	 * Any failure to start a viewer, for example no app handling the URI, is printed and ignored,
	 * so the tap has no effect.
	 */
	protected void gotoSite(String url) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rss_read);
		// The title, description and link extras are each read as possibly null. Only the absence
		// of any extras bundle closes the screen.
		if (getIntent().getExtras() != null) {
			String title = getIntent().getStringExtra("title");
			String description = getIntent().getStringExtra("description");
			final String link = getIntent().getStringExtra("link");

			((TextView) findViewById(R.id.tvTitle)).setText(title);

			wvDescription = (WebView) findViewById(R.id.wvDesctiption);
			// The description is inserted unescaped as body HTML, and the CSS caps images at the
			// view's width.
			String html = "<html>" + "<head>"
					+ "<style type=\"text/css\">"
					+ "img{max-width: 100%; width:auto; height: auto;}"
					+ "body{color: #dddddd;}"
					+ " a:link {color: #33b5e5;}"
					+ "a:visited {color: #E04E8D;}"
					+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />"
					+ "</style></head>" + "<body>" + description + "</body>"
					+ "</html>";
			wvDescription.loadDataWithBaseURL(null, html, "text/html; charset=UTF-8", "utf-8", null);
			// Alpha 0 makes the WebView transparent, so the layout background shows behind the
			// light text colour.
			wvDescription.setBackgroundColor(0x00000000);

			// TEXT_AUTOSIZING exists only from KitKat (API 19). Older devices use NORMAL.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				wvDescription.getSettings().setLayoutAlgorithm(
						WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
			} else {
				wvDescription.getSettings().setLayoutAlgorithm(
						WebSettings.LayoutAlgorithm.NORMAL);
			}

			wvDescription.getSettings().setLoadWithOverviewMode(true);
			wvDescription.getSettings().setUseWideViewPort(false);
			wvDescription.getSettings().setJavaScriptEnabled(true);

			// link is final so the listener can capture it. If the extra was absent, the null
			// passes to gotoSite, whose catch absorbs any failure.
			findViewById(R.id.btnMore).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gotoSite(link);
				}

			});
			{
				// Requires an AdView with this id in the rss_read layout, or the cast or loadAd
				// call fails.
				AdView adView = (AdView) findViewById(R.id.admobBanner);
				AdRequest adRequest = new AdRequest.Builder().build();

				adView.loadAd(adRequest);
			}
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
}
