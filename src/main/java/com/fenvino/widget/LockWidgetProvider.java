/*
 * Draws a playback widget for the radio service. A broadcast carrying the station title, song text
 * and image URL updates the provider's fields. When the song or image differs from what was last
 * stored, onUpdate rebuilds the RemoteViews for every widget of this provider. onUpdate wires the
 * play, pause, next and previous buttons to service actions and the whole widget to RadioActivity,
 * shows play or pause depending on the title, and loads artwork from the image loader's disk
 * cache. The static needChange flag links the steps: onEnabled and onReceive set it, and onUpdate
 * reads it to decide whether to rewrite the track text and image, then clears it.
 */
package com.fenvino.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenvino.RadioActivity;
import com.fenvino.base.R;
import com.fenvino.service.RadioService;
import com.fenvino.utils.BlurImageProcessor;

public class LockWidgetProvider extends AppWidgetProvider {

	/**
	 * The action string and extra keys are identical to those in PlayWidgetProvider, and the log
	 * tag is the same too.
	 */
	public static final String ACTION_WIDGET_UPDATE = "com.fenvino.radio.ACTION_WIDGET_UPDATE";
	public static final String FIELD_RADIO_TITLE = "radioTitle";
	public static final String FIELD_SONG_INFO = "songInfo";
	public static final String FIELD_IMAGE_URL = "imageUrl";
	public static final String PLAY_WIDGET_RECEIVER = "PlayReceiverWidget";
	
    static String tag = "PlayWidgetProvider"; 
    static boolean inDebug = false;
    
    private final int INTENT_FLAGS = 0;
    private final int REQUEST_CODE = 0;
    
    private String streamTitle = "";
    private String songTitle = "";
    
    private final int imageId = R.drawable.default_image;
    private String imageUrl = null;
    /**
     * Static, so every instance of this class in the process shares it. It is set when the song or
     * image URL differs or when the first widget is enabled, and cleared at the end of each
     * onUpdate.
     */
    private static boolean needChange = false;
    
    public static void log(String str) {
    	if (inDebug) {
    		if (str != null) {
    			Log.i(tag, str);
    		}
    	}
    }

    @Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		log("onDisabled");
	}
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		log("onEnabled");
                needChange = true;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
                
		if (ACTION_WIDGET_UPDATE.equals(intent.getAction())) {
			streamTitle = intent.getStringExtra(FIELD_RADIO_TITLE);
			// An empty station title is replaced by the app name, which onUpdate treats as the
			// idle state and shows the play button instead of pause.
			if (streamTitle.equalsIgnoreCase("")) {
                streamTitle = context.getString(R.string.app_name);
			}
			String receivedSongTitle = intent.getStringExtra(FIELD_SONG_INFO);
			if (!songTitle.equalsIgnoreCase(receivedSongTitle)) {
				needChange = true;
				songTitle = receivedSongTitle;
			}
			String receivedImageUrl = intent.getStringExtra(FIELD_IMAGE_URL);
			// The stored imageUrl starts as null and equalsIgnoreCase(null) is false, so the first
			// URL received always counts as a change.
			if (!receivedImageUrl.equalsIgnoreCase(imageUrl)) {
				needChange = true;
				imageUrl = receivedImageUrl;
			}
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        	int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, LockWidgetProvider.class));
        	// Redraws are skipped when neither song nor image changed, so repeated broadcasts with
        	// the same data leave the widget untouched.
        	if (needChange) {
        		onUpdate(context, appWidgetManager, appWidgetIds);
        	} 
            
		}
        
		// Runs for every intent so the base class still routes the system widget broadcasts to
		// onUpdate, onEnabled and onDisabled.
		super.onReceive(context, intent);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		log("onUpdate");

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.lock_widget);
        Intent intentPlay = new Intent(context, RadioService.class);
        intentPlay.setAction("com.fenvino.radio.ACTION_PLAY_STREAM");
        
        	Intent intentNext = new Intent(context, RadioService.class);
		intentNext.setAction("com.fenvino.radio.ACTION_PLAY_NEXT_STREAM");
		
		Intent intentPrev = new Intent(context, RadioService.class);
		intentPrev.setAction("com.fenvino.radio.ACTION_PLAY_PREV_STREAM");
		
		// All pending intents share request code 0 and flags 0. They stay distinct because their
		// actions or target components differ, and PendingIntent matching compares those.
		PendingIntent pendingPlayIntent = PendingIntent.getService(context, REQUEST_CODE, intentPlay, INTENT_FLAGS);
		PendingIntent pendingNextIntent = PendingIntent.getService(context, REQUEST_CODE, intentNext, INTENT_FLAGS);
		PendingIntent pendingPrevIntent = PendingIntent.getService(context, REQUEST_CODE, intentPrev, INTENT_FLAGS);
		PendingIntent pendingActivityIntent = PendingIntent.getActivity(context, REQUEST_CODE, 
                new Intent(context, RadioActivity.class), INTENT_FLAGS);

        remoteViews.setOnClickPendingIntent(R.id.btnPlay, pendingPlayIntent);
        remoteViews.setOnClickPendingIntent(R.id.btnPause, pendingPlayIntent);
        remoteViews.setOnClickPendingIntent(R.id.btnNext, pendingNextIntent);
        remoteViews.setOnClickPendingIntent(R.id.btnPrev, pendingPrevIntent);
        remoteViews.setTextViewText(R.id.tvTitle, streamTitle);
        if (needChange) {
        	remoteViews.setTextViewText(R.id.tvTrack, songTitle);
        }
        // For example, a broadcast with an empty title has stored the app name here, so play is
        // shown and pause hidden. Any other title shows pause, and artwork is loaded only in that
        // branch.
        if (streamTitle.equalsIgnoreCase(context.getString(R.string.app_name))) {
            remoteViews.setViewVisibility(R.id.btnPlay, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.btnPause, View.GONE);
	} else {
            remoteViews.setViewVisibility(R.id.btnPlay, View.GONE);
	    remoteViews.setViewVisibility(R.id.btnPause, View.VISIBLE);
	    if (imageUrl != null && needChange) {
	    	java.io.File imageFile = ImageLoader.getInstance().getDiskCache().get(imageUrl);
			// If the cached file cannot be decoded, decodeFile returns null and both image views
			// fall back to the default drawable.
			Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath());
			
			if (bitmap != null) {
				remoteViews.setImageViewBitmap(R.id.ivLogo, bitmap);
				remoteViews.setImageViewBitmap(R.id.ivBlurredBg,BlurImageProcessor.fastblur(context, bitmap, 10));
			} else {
				remoteViews.setImageViewResource(R.id.ivLogo, imageId);
				remoteViews.setImageViewResource(R.id.ivBlurredBg, imageId);
			}
	    }
	}
        remoteViews.setOnClickPendingIntent(R.id.rlWidget, pendingActivityIntent);
         
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
        // Reached with an empty title, as when the system calls onUpdate on an instance that has
        // not yet received a broadcast, and the service is then asked to send its status.
        if (streamTitle.equalsIgnoreCase("")) {
        	Intent intentStatus = new Intent(context, RadioService.class);
        	intentStatus.setAction("com.fenvino.radio.ACTION_SEND_STATUS");
        	context.startService(intentStatus);
        }
        needChange = false;
	}
}
