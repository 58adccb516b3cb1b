/*
 * Binds RecordingFile entries to list rows, showing each file name and its date as a date and time
 * formatted for the locale.
 */
package com.fenvino.adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvino.base.R;
import com.fenvino.data.RecordingFile;

import java.util.ArrayList;

public class RecordsAdapter extends ArrayAdapter<RecordingFile>{
	LayoutInflater inflater;
	public RecordsAdapter(Context context, ArrayList<RecordingFile> items){
		super(context,0,items);
		inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override public View getView(int position, View convertView, ViewGroup parent) {
		View rowView=convertView;
		// A recycled row is reused as is, because both text views are overwritten for the current
		// item.
		if (convertView==null) rowView = inflater.inflate(R.layout.list_item_record, null);
		
		final RecordingFile item=getItem(position);
		
		TextView tvName=(TextView)rowView.findViewById(R.id.tvListRecordTitle);
		TextView tvDate=(TextView)rowView.findViewById(R.id.tvListRecordDate);
		
		tvName.setText(item.filename);
		// The date is passed as epoch milliseconds. The two flags together make both the date and
		// the time of day appear, formatted by the system for the current locale.
		tvDate.setText(DateUtils.formatDateTime(getContext(), item.date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
		
		return rowView;
	}
}
