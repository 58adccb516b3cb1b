/*
 * Binds RadioChannel items to recycled rows using three pieces of station state: playing,
 * connecting and recording. Callers push that state through the setters, and each setter redraws
 * the list. A tap on the favorite button goes back through ChannelSetFavoriteListener with the
 * toggled value. The adapter never changes the item itself.
 */
package com.fenvino.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenvino.MyApp;
import com.fenvino.base.R;
import com.fenvino.data.RadioChannel;
import com.fenvino.utils.ViewUtils;

import java.util.ArrayList;

/**
 * Rows for stations. The playing station gets the selected logo and the accent title color, the
 * connecting one a faded logo and the accent color, the recording one a red title.
 */
public class ChannelAdapter extends ArrayAdapter<RadioChannel>{
	LayoutInflater inflater;
	ChannelSetFavoriteListener listener;
	private final Drawable favorite;
	private final Drawable unfavorite;
	private final int accentColor;
	/**
	 * Taken from the first title view bound, before this adapter has recolored any title, so rows
	 * without a highlight can get back the layout's own colors on a recycled view.
	 */
	private ColorStateList titleColors;
	private boolean playing;
	private int playingId;
	private boolean connecting;
	private int connectingId;
	private boolean recording;
	private int recordingId;

	public ChannelAdapter(Context context, ChannelSetFavoriteListener listener, ArrayList<RadioChannel> items){
		super(context,0,items);
		this.listener=listener;
		inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		unfavorite=ViewUtils.coloriseDrawable(context, R.drawable.ic_action_action_favorite_outline, R.color.main);
		favorite=ViewUtils.coloriseDrawable(context, R.drawable.ic_action_action_favorite, R.color.main);
		accentColor=context.getResources().getColor(R.color.colorAccent);
	}

	/**
	 * Clears the connecting flag, so a station that has finished connecting loses its faded logo
	 * in the same redraw.
	 */
	public void setPlaying(boolean playing, int id){
		this.playing=playing;
		playingId=id;
		connecting=false;
		notifyDataSetChanged();
	}

	/**
	 * Clears the playing flag, so while a station connects no row shows the selected logo. Each
	 * state is a flag plus an id, so the ids of the two states need not match.
	 */
	public void setConnecting(int id){
		connecting=true;
		connectingId=id;
		playing=false;
		notifyDataSetChanged();
	}

	/**
	 * Kept apart from playing and connecting: recording one station while playing another
	 * highlights both rows.
	 */
	public void setRecording(boolean recording, int id){
		this.recording=recording;
		recordingId=id;
		notifyDataSetChanged();
	}

	@Override public View getView(int position, View convertView, ViewGroup parent) {
		View rowView=convertView;
		if (convertView==null) {
			// Inflated with a null parent, so any layout params on the layout's root are not
			// applied to the row.
			rowView = inflater.inflate(R.layout.list_item_channel, null);
		}
		final RadioChannel item=getItem(position);
		// A false flag turns the highlight off even when the id still matches this row.
		boolean isPlaying=playing && item.id==playingId;
		boolean isConnecting=connecting && item.id==connectingId;

		ImageView fav=(ImageView)rowView.findViewById(R.id.ivChannelFavorite);
		fav.setImageDrawable(item.isFavorite?favorite:unfavorite);
		rowView.findViewById(R.id.btnChannelFavorite).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The click reads item.isFavorite at click time. The icon changes only when the
				// list is rebound after the listener updates the item.
				listener.setFavorite(item, !item.isFavorite);
			}
		});

		TextView title=(TextView)rowView.findViewById(R.id.tvChannelTitle);
		if (titleColors==null) titleColors=title.getTextColors();
		title.setText(item.title);
		// Recording comes first: a station that is both recording and playing gets a red title,
		// not the accent color.
		if (recording && item.id==recordingId) {
			title.setTextColor(Color.RED);
		} else if (isPlaying || isConnecting) {
			title.setTextColor(accentColor);
		} else {
			title.setTextColor(titleColors);
		}

		ImageView logo=(ImageView)rowView.findViewById(R.id.ivChannelLogo);
		// Set on every bind, so a recycled row that once showed a connecting station does not keep
		// the 0.5 alpha.
		logo.setAlpha(isConnecting?0.5f:1f);
		ImageLoader.getInstance().displayImage(item.logo, logo, isPlaying?MyApp.get().circleSelectedDisplayOptions:MyApp.get().circleDisplayOptions);

		return rowView;
	}
}
