/*
 * On an alarm broadcast, launches the radio activity as a fresh task. It passes on the broadcast's
 * message plus the current time in milliseconds.
 */
package com.fenvino.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvino.RadioActivity;

public class AlarmReceiver  extends BroadcastReceiver {
	public static final String MESSAGE = "message";
	public static final String TIME="time";
	public static final String ON="on";
	public static final String OFF="off";
	@Override
	public void onReceive(Context ctx, Intent intent) {
		// Any failure, such as a broadcast without extras, is logged and the alarm is dropped.
		try{
			String msg = intent.getExtras().getString(MESSAGE);
			
			Intent radioIntent = new Intent(ctx, RadioActivity.class);
			// A receiver has no activity task of its own, so NEW_TASK is needed. CLEAR_TASK
			// removes any activities already in the app's task.
			radioIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			radioIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);			
			radioIntent.putExtra(MESSAGE, msg);
			radioIntent.putExtra(TIME, System.currentTimeMillis());
			ctx.startActivity(radioIntent);
			
			clearAbortBroadcast();
		}catch(Exception e){	e.printStackTrace(); }
	}
}
