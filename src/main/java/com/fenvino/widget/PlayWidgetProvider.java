/*
 * Draws the playback widget for the radio service in the same way as the lock variant. A broadcast
 * with station title, song text and image URL updates fields, and a change in song or image
 * triggers onUpdate for every widget of this provider. onUpdate binds the buttons to service
 * actions and the widget body to RadioActivity, and toggles play or pause from the title. From the
 * cached artwork it sets a logo scaled to a fixed dp height and a blurred background decoded at
 * reduced size. The static needChange flag, set by onEnabled and onReceive and cleared by
 * onUpdate, controls whether track text and images are rewritten.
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

import java.io.File;

public class PlayWidgetProvider extends AppWidgetProvider {

	public static final String ACTION_WIDGET_UPDATE = "com.fenvino.radio.ACTION_WIDGET_UPDATE";
	public static final String FIELD_RADIO_TITLE = "radioTitle";
	public static final String FIELD_SONG_INFO = "songInfo";
	public static final String FIELD_IMAGE_URL = "imageUrl";
	public static final String PLAY_WIDGET_RECEIVER = "PlayReceiverWidget";
	
    static String tag = "PlayWidgetProvider"; 
    static boolean inDebug = false;
    
    /**
     * Logo height in dp, converted to pixels by scaleDownBitmap.
     */
    private final int WIDGET_IMAGE_SIZE_DP = 83;
    private final int INTENT_FLAGS = 0;
    private final int REQUEST_CODE = 0;
    
    private String streamTitle = "";
    private String songTitle = "";
    
    private final int imageId = R.drawable.default_image;
    private String imageUrl = null;
    /**
     * Shared by all instances in the process. It carries the "content differs" signal from
     * onReceive or onEnabled into onUpdate, which resets it.
     */
    private static boolean needChange = false;
    
    public static void log(String str) {
    	if (inDebug) {
    		if (str != null) {
    			Log.i(tag, str);
    		}
    	}
    }
    
    /**
     * Converts the target height from dp to pixels with the display density and keeps the aspect
     * ratio. At density 2.0, 83 dp gives 166 px, and a 400x200 photo becomes 332x166.
     */
    public static Bitmap scaleDownBitmap(Bitmap photo, int newHeight,
        Context context) {
    		final float densityMultiplier = context.getResources().getDisplayMetrics().density;        
    		newHeight = (int) (newHeight * densityMultiplier);
    		int newWidth = (int) ((double) (photo.getWidth() * newHeight) / photo.getHeight());
    		return Bitmap.createScaledBitmap(photo, newWidth, newHeight, true);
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
			// An empty title becomes the app name, which onUpdate reads as idle and shows play
			// rather than pause.
			if (streamTitle.equalsIgnoreCase("")) {
                streamTitle = context.getString(R.string.app_name);
			}
			String receivedSongTitle = intent.getStringExtra(FIELD_SONG_INFO);
			if (!songTitle.equalsIgnoreCase(receivedSongTitle)) {
				needChange = true;
				songTitle = receivedSongTitle;
			}
			String receivedImageUrl = intent.getStringExtra(FIELD_IMAGE_URL);
			// Since imageUrl starts null and equalsIgnoreCase(null) is false, the first URL
			// received is always treated as new.
			if (!receivedImageUrl.equalsIgnoreCase(imageUrl)) {
				needChange = true;
				imageUrl = receivedImageUrl;
			}
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        	int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, PlayWidgetProvider.class));
        	// Skips the redraw when song and image match what was stored.
        	if (needChange) {
        		onUpdate(context, appWidgetManager, appWidgetIds);
        	} 
		}
		// Lets the base class dispatch the standard widget broadcasts to onUpdate, onEnabled and
		// onDisabled.
		super.onReceive(context, intent);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		log("onUpdate");

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.new_widget);
        Intent intentPlay = new Intent(context, RadioService.class);
        intentPlay.setAction("com.fenvino.radio.ACTION_PLAY_STREAM");
        
        Intent intentNext = new Intent(context, RadioService.class);
		intentNext.setAction("com.fenvino.radio.ACTION_PLAY_NEXT_STREAM");
		
		Intent intentPrev = new Intent(context, RadioService.class);
		intentPrev.setAction("com.fenvino.radio.ACTION_PLAY_PREV_STREAM");
		
		// Request code and flags are the same for all four. The intents remain separate because
		// their actions or components differ.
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
        // Example: with an empty incoming title, streamTitle equals the app name, so play shows
        // and pause hides. Otherwise pause shows and the artwork branch runs.
        if (streamTitle.equalsIgnoreCase(context.getString(R.string.app_name))) {
            remoteViews.setViewVisibility(R.id.btnPlay, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.btnPause, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.btnPlay, View.GONE);
            remoteViews.setViewVisibility(R.id.btnPause, View.VISIBLE);
            if (imageUrl != null && needChange) {
                File imageFile = ImageLoader.getInstance().getDiskCache().get(imageUrl);
                // Downsampled copy is enough for the blurred background
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 4 keeps every fourth pixel in each direction, so an 800x800
                // file decodes to 200x200 before blurring.
                options.inSampleSize = 4;
                Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath(), options);
                
                // The logo is decoded a second time at full size and then scaled to the widget
                // height. Only this decode's null check picks the fallback, which uses a separate
                // blurred default drawable for the background.
                Bitmap logoBitmap = BitmapFactory.decodeFile(imageFile.getPath());
                if (logoBitmap != null) {
                    Bitmap scaledLogo = scaleDownBitmap(logoBitmap, WIDGET_IMAGE_SIZE_DP, context);
                    remoteViews.setImageViewBitmap(R.id.ivLogo, scaledLogo);
                    remoteViews.setImageViewBitmap(R.id.ivBlurredBg,BlurImageProcessor.fastblur(context, bitmap, 10));
                } else {
                    remoteViews.setImageViewResource(R.id.ivLogo, imageId);
                    remoteViews.setImageViewResource(R.id.ivBlurredBg, R.drawable.default_blurred);
                }
            }
	}
    	remoteViews.setOnClickPendingIntent(R.id.rlWidget, pendingActivityIntent);
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
        // An empty title here means no broadcast has set one, so the service is asked to send its
        // status.
        if (streamTitle.equalsIgnoreCase("")) {
        	Intent intentStatus = new Intent(context, RadioService.class);
        	intentStatus.setAction("com.fenvino.radio.ACTION_SEND_STATUS");
        	context.startService(intentStatus);
        }
        // Cleared last so the track and image writes above see the flag first.
        needChange = false;
	}
}
