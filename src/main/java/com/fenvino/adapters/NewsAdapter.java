/*
 * Binds RSS items to list rows. Each row shows the item's title and its publication date,
 * formatted in the device's locale. Items whose date can't be read get an empty subtitle.
 */
package com.fenvino.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvino.base.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.mcsoxford.rss.RSSItem;

public class NewsAdapter extends ArrayAdapter<RSSItem>{
	LayoutInflater inflater;
	SimpleDateFormat dateFormat=new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",Locale.ENGLISH);
	public NewsAdapter(Context context, ArrayList<RSSItem> items){
		super(context,0,items);
		inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override public View getView(int position, View convertView, ViewGroup parent) {
		View rowView=convertView;
		if (convertView==null) {
			rowView = inflater.inflate(R.layout.list_item_news, null);
		}
		final RSSItem item=getItem(position);
		
		((TextView)rowView.findViewById(R.id.tvListItemTitle)).setText(item.getTitle());
		// Any failure here, such as an item without a publication date, blanks the subtitle. This
		// keeps text from a recycled row from showing and keeps the list from breaking.
		try{
			 ((TextView)rowView.findViewById(R.id.tvListItemSubTitle)).setText(item.getPubDate().toLocaleString());
		 }catch(Exception e){
			 ((TextView)rowView.findViewById(R.id.tvListItemSubTitle)).setText("");			 
		 }
		
		return rowView;
	}
}
