/*
 * Binds FeedItem entries to list rows. Each row shows the feed's name and, when the feed has a
 * flag code, a flag image looked up among the drawable resources.
 */
package com.fenvino.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvino.base.R;
import com.fenvino.data.FeedItem;

import java.util.ArrayList;

public class FeedAdapter extends ArrayAdapter<FeedItem>{
	LayoutInflater inflater;
	public FeedAdapter(Context context, ArrayList<FeedItem> items){
		super(context,0,items);
		inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override public View getView(int position, View convertView, ViewGroup parent) {
		View rowView=convertView;
		// A new row is inflated only when no recycled one is given. The steps below reset the
		// title and the flag visibility for whichever row is used.
		if (convertView==null) rowView = inflater.inflate(R.layout.list_item_feed, null);
		final FeedItem item=getItem(position);
		
		((TextView)rowView.findViewById(R.id.tvListFeedTitle)).setText(item.name);
		ImageView iv=(ImageView)rowView.findViewById(R.id.ivListImage);
		if(item.flag!=null){
			// The drawable is found by name at run time. For example, flag "de" resolves to the
			// resource flag_de in this app's package.
			iv.setImageResource(getContext().getResources().getIdentifier("flag_" + item.flag, "drawable", getContext().getPackageName()));
			iv.setVisibility(View.VISIBLE);			
		}else{
			// INVISIBLE rather than GONE keeps the image's space in the row layout whether or not
			// a flag is shown.
			iv.setVisibility(View.INVISIBLE);
		}
		
		return rowView;
	}
}
