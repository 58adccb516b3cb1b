/*
 * A RelativeLayout that inflates the channel list page into itself and exposes that page's
 * ListView.
 */
package com.fenvino.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.fenvino.base.R;

public class ChannelView extends RelativeLayout{

    public ListView lvItems;

    public ChannelView(Context context) {
	super(context);

	LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	// Inflated with this view as the root, so the layout's children become direct children of this
	// view.
	inflater.inflate(R.layout.channels_view, this);

	setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

	// Ready once the constructor returns, so callers can attach an adapter right after
	// construction.
	lvItems = (ListView) findViewById(R.id.lvChannels);
    }
}
