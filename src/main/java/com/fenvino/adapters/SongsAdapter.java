/*
 * Binds SongItem entries to track rows that show title, track, time and station, with a heart icon
 * reflecting the favorite flag. Tapping a row's toggle button doesn't change the item itself. It
 * hands the item and the inverted flag to the listener, so the icon changes only after the data is
 * updated and the list is redrawn.
 */
package com.fenvino.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvino.base.R;
import com.fenvino.data.SongItem;

import java.util.ArrayList;

public class SongsAdapter extends ArrayAdapter<SongItem>{
	LayoutInflater inflater;
	SongSetFavoriteListener listener;
	/**
	 * Both icons are loaded once in the constructor and shared by all rows, instead of being
	 * loaded on each getView call.
	 */
	private final Drawable favorite;
	private final Drawable unfavorite;
	public SongsAdapter(Context context, SongSetFavoriteListener listener, ArrayList<SongItem> items){
		super(context,0,items);
		this.listener=listener;
		inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		unfavorite=context.getResources().getDrawable(R.drawable.ic_action_action_favorite_outline);
		favorite=context.getResources().getDrawable(R.drawable.ic_action_action_favorite);
		
		// MULTIPLY tints both icons with the app's main color.
		unfavorite.setColorFilter(context.getResources().getColor(R.color.main), PorterDuff.Mode.MULTIPLY);
		favorite.setColorFilter(context.getResources().getColor(R.color.main), PorterDuff.Mode.MULTIPLY);
	}
	
	@Override public View getView(int position, View convertView, ViewGroup parent) {
		View rowView=convertView;
		if (convertView==null) {
			rowView = inflater.inflate(R.layout.list_item_track, null);
		}
		final SongItem item=getItem(position);
		
		ImageView fav=(ImageView)rowView.findViewById(R.id.ivFavorite);
		fav.setImageDrawable(item.isFavorite?favorite:unfavorite);
		// A new click listener is set on each bind, so a recycled row's button acts on the item it
		// currently shows.
		rowView.findViewById(R.id.btnToggleFavorite).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.setFavorite(item, !item.isFavorite);
			}
		});
		((TextView)rowView.findViewById(R.id.tvListTrackTitle)).setText(item.title+" - "+item.track);
		((TextView)rowView.findViewById(R.id.tvTime)).setText(item.time);
		((TextView)rowView.findViewById(R.id.tvListStationTitle)).setText(item.station);
			
		return rowView;
	}
}
