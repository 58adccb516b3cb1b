package com.fenvino.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.andrew.apollo.utils.ApolloUtils;
import com.fenvino.RadioActivity;
import com.fenvino.base.R;
import com.fenvino.utils.BlurImageProcessor;

/**
 * Помощник для построения notification
 */
@SuppressLint("NewApi")
public class NotificationHelper {
    /**
     * The playback notification is the foreground one, while the recording notification is posted
     * separately so both can show at once. killNotification tells them apart by these IDs.
     */
    public static final int RADIO_NOTIFICATION_ID = 10;

    public static final int RECORDING_NOTIFICATION_ID = 20;

    /**
     * Collapsed playback notification layout.
     */
    private RemoteViews mNotificationTemplate;

    /**
     * Expanded playback notification layout.
     */
    private RemoteViews mExpandedView;

    /**
     * The {@link NotificationManager} used to update the current notification.
     */
    private final NotificationManager mNotificationManager;

    /**
     * The build of the current notification.
     */
    private Notification mNotification = null;

    /**
     * The system service that allows us to canel notifications and report new
     * playstate.
     */
    private final RadioService mService;

    /**
     * Constructor of <code>NotificationHelper</code>
     */
    public NotificationHelper(final RadioService service) {
        mService = service;
        mNotificationManager = (NotificationManager)mService.
                getSystemService(Context.NOTIFICATION_SERVICE);
    }
    
    /**
     * @return A PendingIntent that will launch {@link RadioActivity}.
     */
    private PendingIntent getPendingIntent() {
        final Intent clickIntent = new Intent(mService, RadioActivity.class);
        // NEW_TASK is needed to start an activity from outside an activity context, as when it is
        // launched from the service's notification.
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With request code 0 and no flags, an existing matching PendingIntent is reused as it is.
        return PendingIntent.getActivity(mService, 0, clickIntent, 0);
    }

    /**
     * Initializes the album art, station title, artist name and track title
     * for all version of the API.
     */
    private void initCollapsedLayout(RemoteViews views, String stationTitle, String artistName, String trackTitle,
            Bitmap albumArt) {
        // Base notification items
        views.setTextViewText(R.id.notification_base_line_one, stationTitle);
        // The second line reads "artist - track", or just the artist when the track title is null
        // or empty.
        views.setTextViewText(R.id.notification_base_line_two, 
        	artistName + (TextUtils.isEmpty(trackTitle) ? "" : " - "+ trackTitle));
        Resources r = mService.getResources();
        int height = (int)r.getDimension(R.dimen.notification_big_icon_height),
        		width = (int)r.getDimension(R.dimen.notification_big_icon_width);
        // The art goes through BlurImageProcessor, sized to the large-icon dimens, before it is
        // set on the view. Height is passed before width.
        albumArt = BlurImageProcessor.prepareLargeIcon(mService, albumArt, height, width);
        views.setImageViewBitmap(R.id.notification_base_image, albumArt);
    }

    /**
     * Initializes the three text lines and the artwork of the expanded layout.
     */
    private void initExpandedLayout(String trackTitle, String artistName, String albumName, Bitmap albumArt) {
        // Big notification items
        mExpandedView.setTextViewText(R.id.notification_expanded_base_line_one, trackTitle);
        mExpandedView.setTextViewText(R.id.notification_expanded_base_line_two, artistName);
        mExpandedView.setTextViewText(R.id.notification_expanded_base_line_three, albumName);
        mExpandedView.setImageViewBitmap(R.id.notification_expanded_base_image, albumArt);
    }

    /**
     * Set the play, next, previous and stop button listeners of the expanded layout
     */
    private void initExpandedPlaybackActions(boolean playing) {
        // ACTION_PLAY
        mExpandedView.setOnClickPendingIntent(R.id.notification_expanded_base_play,
                retrievePlaybackActions(1));
        // ACTION_NEXT
        mExpandedView.setOnClickPendingIntent(R.id.notification_expanded_base_next,
                retrievePlaybackActions(2));
        // ACTION_PREVIOUS
        mExpandedView.setOnClickPendingIntent(R.id.notification_expanded_base_previous,
                retrievePlaybackActions(3));
        // ACTION_STOP
        mExpandedView.setOnClickPendingIntent(R.id.notification_expanded_base_collapse,
                retrievePlaybackActions(4));

        // Update the play button image
        mExpandedView.setImageViewResource(R.id.notification_expanded_base_play,
                        playing ? R.drawable.ic_widget_stop : R.drawable.ic_widget_play);
    }

    /**
     * Set the play, next, previous and stop PendingIntents for all versions of
     * the API
     */
    private void initPlaybackActions(RemoteViews views, boolean playing) {
        // ACTION_PLAY
        views.setOnClickPendingIntent(R.id.notification_base_play,
                retrievePlaybackActions(1));
        // ACTION_NEXT
        views.setOnClickPendingIntent(R.id.notification_base_next,
                retrievePlaybackActions(2));
        // ACTION_PREVIOUS
        views.setOnClickPendingIntent(R.id.notification_base_previous,
                retrievePlaybackActions(3));
        // ACTION_STOP
        views.setOnClickPendingIntent(R.id.notification_base_collapse,
                retrievePlaybackActions(4));
        // Update the play button image
        views.setImageViewResource(R.id.notification_base_play,
                        playing ? R.drawable.ic_widget_stop : R.drawable.ic_widget_play);
    }

    /**
     * Both buttons of the recording notification stop the recording
     */
    private void initRecordingActions(RemoteViews views) {
        // Both buttons stop the recording, so the recording layout must contain these two view
        // IDs.
        views.setOnClickPendingIntent(R.id.notification_base_play,retrievePlaybackActions(5));
        views.setOnClickPendingIntent(R.id.notification_base_collapse, retrievePlaybackActions(5));
    }
    /**
     * @param action
     *            Which action the PendingIntent sends to the service.
     * @return The PendingIntent, or <code>null</code> for an unknown action.
     */
    private final PendingIntent retrievePlaybackActions(final int action) {
        // The explicit component sends every intent only to RadioService.
        ComponentName service = new ComponentName(mService, RadioService.class);
        PendingIntent pendingIntent;
        // Action codes: 1 play, 2 next, 3 previous, 4 stop playback, 5 stop recording. Any other
        // code returns null.
        switch (action) {
            case 1:
                // Play and pause
                Intent playIntent = new Intent("com.fenvino.radio.ACTION_PLAY_STREAM");
                playIntent.setComponent(service);
                pendingIntent = PendingIntent.getService(mService, 1, playIntent,
                        0);
                break;
            case 2:
                // Skip tracks
                Intent nextIntent = new Intent("com.fenvino.radio.ACTION_PLAY_NEXT_STREAM");
                nextIntent.setComponent(service);
                // Each intent action differs, so every PendingIntent is distinct even where
                // request codes repeat, as 4 does for stop playback and stop recording. Flags 0
                // means an existing match is reused.
                pendingIntent = PendingIntent.getService(mService, 2, nextIntent, 0);
                break;
            case 3:
                // Previous tracks
                Intent previousIntent = new Intent("com.fenvino.radio.ACTION_PLAY_PREV_STREAM");
                previousIntent.setComponent(service);
                pendingIntent = PendingIntent.getService(mService, 3,
                        previousIntent, 0);
                break;
            case 4:
                // Stop and quit
                Intent stopIntent = new Intent("com.fenvino.radio.ACTION_STOP_PLAYBACK");
                stopIntent.setComponent(service);
                pendingIntent = PendingIntent.getService(mService, 4, stopIntent,
                        0);
                break;
            case 5:
                // Stop recording
                Intent stopRecordingIntent = new Intent("com.fenvino.radio.ACTION_STOP_RECORDING");
                stopRecordingIntent.setComponent(service);
                pendingIntent = PendingIntent.getService(mService, 4, stopRecordingIntent,
                        0);
                break;
            default:
                pendingIntent = null;
                break;
        }
        return pendingIntent;
    }
    /**
     * @param stationTitle
     *            To set the station title.
     *
     * @param artistName
     *            To set the artist name.
     *
     * @param trackTitle
     *            To set the track title.
     *
     * @param albumArt
     *            The artwork to show.
     *
     * @param isListen
     *            <code>true</code> to set the play button to stop,
     *            <code>false</code> for play.
     */
     public void buildNotification(final String stationTitle, final String artistName, final String trackTitle,
    		final Bitmap albumArt, final boolean isListen) {
        // Notification Builder
        mNotificationTemplate = new RemoteViews(mService.getPackageName(),
                R.layout.notification_template_base);
        // Base Layout
        initCollapsedLayout(mNotificationTemplate, stationTitle, artistName, trackTitle, albumArt);

        // Both layouts are rebuilt on every call. The result goes to startForeground under
        // RADIO_NOTIFICATION_ID, which keeps the service in the foreground and replaces the
        // earlier playback notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mService)
        		.setSmallIcon(R.drawable.ic_stat_play)
        		.setContentIntent(getPendingIntent())
        		.setContentTitle(stationTitle)
        		.setContentText(artistName + (TextUtils.isEmpty(trackTitle) ? "" : " - "+ trackTitle))
        		.setContent(mNotificationTemplate)
        		;

        // Set playback actions
        initPlaybackActions(mNotificationTemplate, isListen);

        // The expanded view and priority need API 16, and lock-screen visibility needs API 21.
        // Below 16 only the collapsed layout is used.
        if(ApolloUtils.hasJellyBean()) {
            mExpandedView = new RemoteViews(mService.getPackageName(), R.layout.notification_template_expanded_base);
            // Build the notification
            builder.setPriority(Notification.PRIORITY_MAX);
            if(ApolloUtils.hasLollipop()){
	            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
	            
            }
            // bigContentView is set on the built Notification and then filled in. The call passes
            // stationTitle into the track slot and trackTitle into the album slot, so the expanded
            // lines read station, artist, track.
            mNotification = builder.build();
            // Set the expanded remote view
            mNotification.bigContentView = mExpandedView;
            // Link the buttons to the PendingIntents
            initExpandedPlaybackActions(isListen);
            // Set the album art, artist name, and track title
            initExpandedLayout(stationTitle, artistName, trackTitle, albumArt);
        }
        else {
        	mNotification = builder.build();
        }
        // Show the notification as foreground
        mService.startForeground(RADIO_NOTIFICATION_ID, mNotification);
    }
    
    /**
     * Posted through NotificationManager, not startForeground, so it leaves foreground state
     * alone. It is ongoing, so it stays until killNotification is called with a non-radio id.
     */
    public void buildRecordingNotification(final String stationTitle, final String artistName, final Bitmap albumArt) {
        // Notification Builder
        RemoteViews viewsRec = new RemoteViews(mService.getPackageName(),
                R.layout.notification_template_recording);
        // Base Layout
        initCollapsedLayout(viewsRec, stationTitle, artistName, null, albumArt);

        // The built notification is not stored in a field, so updatePlayState never changes it.
        Notification notificationRec = new NotificationCompat.Builder(mService)
        		.setSmallIcon(R.drawable.ic_stat_play)
        		.setContentIntent(getPendingIntent())
        		.setPriority(Notification.PRIORITY_DEFAULT)
        		.setContent(viewsRec)
        		.setOngoing(true)
	            .setVisibility(Notification.VISIBILITY_PUBLIC)
        		.build()
        		;

        // Link the buttons to the PendingIntents
        initRecordingActions(viewsRec);
        mNotificationManager.notify(RECORDING_NOTIFICATION_ID, notificationRec);
    }
    
    /**
     * Cancels the current notification.
     */
    public void killNotification(int id) {
    	// The radio id drops foreground state and removes the notification together. Any other id
    	// cancels the recording notification.
    	if(id == RADIO_NOTIFICATION_ID){
    		mService.stopForeground(true);
    		mNotification = null;
    	}
    	else if (mNotificationManager != null) {
			mNotificationManager.cancel(RECORDING_NOTIFICATION_ID); 
    	}
    }

    /**
     * @param isListen
     *            <code>true</code> to show the stop button, <code>false</code> for play.
     */
    public void updatePlayState(final boolean isListen) {
        // Does nothing before buildNotification runs, or after killNotification for the radio id.
        if (mNotification == null || mNotificationManager == null) {
            return;
        }
        if (mNotificationTemplate != null) {
            mNotificationTemplate.setImageViewResource(R.id.notification_base_play,
                    isListen ? R.drawable.ic_widget_stop : R.drawable.ic_widget_play);
        }
        if(ApolloUtils.hasJellyBean()) {
            if (mExpandedView != null) {
                mExpandedView.setImageViewResource(R.id.notification_expanded_base_play,
                    isListen ? R.drawable.ic_widget_stop : R.drawable.ic_widget_play);
            }
        }
        // Re-posts the same Notification after its RemoteViews were changed in place, so the
        // button icon swaps without a rebuild.
        mNotificationManager.notify(RADIO_NOTIFICATION_ID, mNotification);
    }
}
