/*
 * Runs background radio playback and recording, driven by action intents that arrive in
 * onStartCommand and are dispatched in handleMessage. The "use_default_player" preference picks
 * either the Android MediaPlayer or BASSMediaPlayer. Errors and stream ends from both engines go
 * to stopPlayer, which either ends playback (interrupted) or schedules a one-second retry up to a
 * preference-controlled limit. State changes are broadcast as EVENT_* intents, pushed to the two
 * widget providers and the remote control client, and shown through NotificationHelper. Calls and
 * headset unplugs stop playback; the service stops itself once neither playback nor recording is
 * active, and onDestroy releases what onCreate acquired.
 */
package com.fenvino.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.andrew.apollo.utils.ApolloUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenvino.base.R;
import com.fenvino.data.RadioChannel;
import com.fenvino.data.RadioList;
import com.fenvino.utils.CallListener;
import com.fenvino.utils.ICallStateListener;
import com.fenvino.utils.LogHelper;
import com.fenvino.widget.LockWidgetProvider;
import com.fenvino.widget.PlayWidgetProvider;
import com.un4seen.bass.player.BASSEventListener;
import com.un4seen.bass.player.BASSMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements ICallStateListener so the CallListener built with this service in onCreate can
 * deliver onCall, onOffHook and onIdle.
 */
public class RadioService extends Service implements ICallStateListener
{
    /**
     * Each ACTION_* value is matched in handleMessage. Any other non-null action only stops the
     * service, and only when nothing is playing or recording.
     */
    public static final String ACTION_PLAY_STREAM = "com.fenvino.radio.ACTION_PLAY_STREAM";
    public static final String ACTION_PLAY_PREV_STREAM = "com.fenvino.radio.ACTION_PLAY_PREV_STREAM";
    public static final String ACTION_PLAY_NEXT_STREAM = "com.fenvino.radio.ACTION_PLAY_NEXT_STREAM";
    public static final String ACTION_STOP_PLAYBACK = "com.fenvino.radio.ACTION_STOP_PLAYBACK";
    public static final String ACTION_RECORD_STREAM = "com.fenvino.radio.ACTION_RECODR_STREAM";
    public static final String ACTION_STOP_RECORDING = "com.fenvino.radio.ACTION_STOP_RECORDING";
    public static final String ACTION_SEND_STATUS = "com.fenvino.radio.ACTION_SEND_STATUS";
    public static final String ACTION_CHANGE_EQ_PARAM = "com.fenvino.radio.ACTION_CHANGE_EQ_PARAM";
    public static final String ACTION_CHANGE_EQ_ENABLED = "com.fenvino.radio.ACTION_CHANGE_EQ_ENABLED";


    /**
     * Broadcast by the send* helpers, with the FIELD_* keys below as extras.
     */
    public static final String EVENT_STATUS = "com.fenvino.radio.EVENT_STATUS";
    public static final String EVENT_BUFFERING = "com.fenvino.radio.EVENT_BUFFERING";
    public static final String EVENT_START_CONNECTING = "com.fenvino.radio.EVENT_START_CONNECTING";
    public static final String EVENT_START_PLAYBACK = "com.fenvino.radio.EVENT_START_PLAYBACK";
    public static final String EVENT_STOP_PLAYBACK = "com.fenvino.radio.EVENT_STOP_PLAYBACK";
    public static final String EVENT_START_RECORDING = "com.fenvino.radio.EVENT_START_RECORDING";
    public static final String EVENT_STOP_RECORDING = "com.fenvino.radio.EVENT_STOP_RECORDING";
    public static final String EVENT_SONG_INFO = "com.fenvino.radio.EVENT_SONG_INFO";
    public static final String EVENT_ERROR = "com.fenvino.radio.EVENT_ERROR";


    /**
     * Extra keys shared by incoming actions and outgoing events. FIELD_PLAYBACK_URL is also the
     * SharedPreferences key holding the last URL that reached the playing state.
     */
    public static final String FIELD_PLAYBACK = "playback";
    public static final String FIELD_PLAYBACK_URL = "playbackUrl";
    public static final String FIELD_RADIO_TITLE = "radioTitle";
    public static final String FIELD_RECORDING = "recording";
    public static final String FIELD_RECORD_URL = "recordUrl";
    public static final String FIELD_RECORD_FILENAME = "filename";
    public static final String FIELD_BUFFERING_PROGRESS = "buffering";
    public static final String FIELD_SONG_INFO = "songInfo";

    /**
     * Read by ACTION_CHANGE_EQ_PARAM; a missing line or gain defaults to 0.
     */
    public static final String FIELD_EQ_LINE = "eqLine";
    public static final String FIELD_EQ_GAIN = "eqGain";
    public static final String FIELD_EQ_ENABLED = "eqEnabled";



    static final String TAG = "RadioService";
    /**
     * Gates every message written through log().
     */
    static boolean inDebug = true;
    /**
     * Set only by a plug broadcast, so an unplug stops playback only if a plug was seen first. The
     * sticky headset state delivered on registration therefore cannot stop playback unless it
     * reports a plug.
     */
    boolean headsetPlugged = false;

    private MediaPlayer mediaPlayer;
    private BASSMediaPlayer bassMediaPlayer;

    NotificationHelper notificationHelper;


    /**
     * True only after an engine reports real playback (onPrepared or onStartPlayback), and cleared
     * first thing in stopPlayer. The isPlaying() method differs: it also counts recording.
     */
    private final AtomicBoolean isPlaying = new AtomicBoolean(false);
    /**
     * False while a MediaPlayer is being built or prepared, and set true again in initMediaPlayer,
     * onPrepared and stopPlayer.
     */
    private final AtomicBoolean playerReady = new AtomicBoolean(true);
    /**
     * When true at onPrepared, playback is started again. The error and completion listeners clear
     * it so a failed stream does not trigger that restart.
     */
    private final AtomicBoolean reconnectAfterPrepare = new AtomicBoolean(false);
    /**
     * Set by callDetect only when a call interrupts active playback. onIdle restarts playback only
     * when it is set, and startPlayer clears it.
     */
    private final AtomicBoolean pausedForDial = new AtomicBoolean(false);
    /**
     * Created with the service on its main thread, so posted toasts show there even when requested
     * from timer or recorder threads.
     */
    private final Handler handler = new Handler();


    /**
     * Empty until the first play request. Channel lookups for logos and next/previous moves all
     * key on this URL.
     */
    private String playbackUrl = "";
    private String recordingUrl = "";
    private String recordingFilename = "";
    private String currentTitle = "";
    private String lastSongInfo = "";
    private CallListener callListener;
    private TelephonyManager telephonyManager;
    ComponentName mediaButtonReceiver;
    private RemoteControlClient remoteControlClient;
    private SharedPreferences settings;


    /**
     * Recording state is derived from this recorder alone; see isRecording().
     */
    private final StreamRecorder streamRecorder = new StreamRecorder();

    /**
     * Counts retries since the last successful start. It is reset when playback starts and when
     * the retry budget is exhausted.
     */
    private int connectionAttempts = 0;


    /**
     * Used only by the MediaPlayer engine, which polls stream titles itself. The BASS engine
     * reports titles through onMetaInfo instead.
     */
    private IcyStreamMeta icyStreamMeta;
    private Timer metaUpdateTimer;
    /**
     * Holds the one pending retry; stopPlayer cancels it before deciding whether to schedule a new
     * one.
     */
    private Timer reconnectTimer;

    private PowerManager.WakeLock wakeLock;


    /**
     * Milliseconds between metadata polls, so 10000 means every 10 s.
     */
    private static final int META_UPDATE_INTERVAL = 10000;

    /**
     * Bridges recorder callbacks to notifications and broadcasts.
     */
    RecordingListener recordingListener = new RecordingListener()
    {
        @Override
        public void onRecordingStart(String url, String filename)
        {
            startRecordNotification();
        }

        @Override
        public void onRecordingStop(String url, String filename, int streamError, boolean recordingError)
        {
            showRecordCompleteNotification(filename, recordingError);
            // Checks the flag, not isPlaying(), because recording has just ended and only playback
            // can keep the service alive here.
            if (!isPlaying.get())
            {
                stopSelf();
            }
        }
    };

    /**
     * Ducking cuts music volume to a third using integer division, e.g. 14 becomes 4. Focus regain
     * restores the level saved by the duck before it, once.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener()
    {
        // -1 means no duck is waiting to be undone.
        int curVolume = -1;

        public void onAudioFocusChange(int focusChange)
        {
            System.out.println("onAudioFocusChange " + focusChange);
            // Ducks when either playback or recording is active, because isPlaying() covers both.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK && isPlaying())
            {
                final AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume / 3, 0);
            }
            else if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
            {
                // Without a saved level, a focus gain leaves the volume as it is.
                if (curVolume != -1)
                {
                    final AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume, 0);
                    curVolume = -1;
                }
            }
        }
    };

    /**
     * Callbacks from the BASS engine. Metadata, buffering and start/stop are forwarded to the same
     * broadcasts and notifications that the MediaPlayer path uses.
     */
    BASSEventListener bassEventListener = new BASSEventListener()
    {

        @Override
        public void onBuffering(long percent)
        {
            // Each report is broadcast as EVENT_BUFFERING.
            sendBuffering(percent);
        }

        @Override
        public void onComplete()
        {
            log("onComplete");
            // A finished live stream is treated like a dropped connection: stopPlayer(false)
            // schedules a reconnect.
            stopPlayer( false);
        }

        @Override
        public void onError()
        {
            log("onError");
            // With the default player selected, BASS errors are ignored and MediaPlayer failures
            // go through errorListener instead. Otherwise the error counts as a failed attempt and
            // triggers a retry.
            if (!settings.getBoolean("use_default_player", false))
            {
                stopPlayer( false);

            }
        }

        @Override
        public void onInitCompleted()
        {
            log("onInitCompleted");
        }

        @Override
        public void onMetaInfo(String artist, String meta)
        {
            log("onMetaInfo " + artist +" - " +meta);
            playerReceiveSongTitle(artist, meta);
        }

        @Override
        public void onReleased()
        {
           log("onReleased");
        }


        @Override
        public void onStartConnecting()
        {
            log("onStartConnecting");
            sendStartConnecting();

            showNotification(getString(R.string.connecting_to_stream), "");
        }

        @Override
        public void onStartPlayback()
        {
            log("onStartPlayback");

            // EQ gains are re-applied on every start, because each start may use a new channel.
            loadEQ();

            // Resets the retry budget and stores the URL, so a later play request without a URL
            // resumes this station.
            connectionAttempts = 0;
            settings.edit().putString(FIELD_PLAYBACK_URL, playbackUrl).commit();
            showNotification("", "");
            isPlaying.set(true);
            sendStartPlay();

            if (ApolloUtils.hasIceCreamSandwich())
            {
                // remoteControlClient is assigned only when the same check passes in
                // initRemoteControlClient; it stays null otherwise, so every use repeats the
                // check.
                remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            }
        }

        @Override
        public void onStopPlayback()
        {
            log("onStopPlayback");
            sendStopPlay();
        }
    };
    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call the completion
     * listener.
     */
    MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener()
    {
        public boolean onError(MediaPlayer mp, int what, int extra)
        {
            log("onError");
            // Cleared before stopPlayer so a pending prepare cannot restart playback after the
            // failure.
            reconnectAfterPrepare.set(false);
            stopPlayer( false);
            return true;
        }
    };

    /**
     * -1 until the first buffering update arrives.
     */
    int currentBuffer = -1;
    MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener()
    {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int buffer)
        {
            if (currentBuffer != buffer)
            {
                currentBuffer = buffer;
            }
            if ((buffer > 50) && !mp.isPlaying())
            {
            }
        }
    };

    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener()
    {
        @Override
        public void onCompletion(MediaPlayer mp)
        {
            log("onCompletion ");
            reconnectAfterPrepare.set(false);
            stopPlayer(false);
        }
    };
    /**
     * Only logs buffering start and metadata updates. Returning true reports every info event as
     * handled.
     */
    MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener()
    {
        @Override
        public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra)
        {

            switch (what)
            {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    log("MEDIA_INFO_BUFFERING_START " + extra);
                    break;
                case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                    log("MEDIA_INFO_METADATA_UPDATE " + extra);
                    break;
                default:
                    break;
            }

            return true;
        }
    };
    BroadcastReceiver headsetListener = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A "state" extra of 1 means plugged; a missing extra counts as unplugged.
            if (intent.getIntExtra("state", 0) == 1)
            {
                log("headset plugged " + intent.getStringExtra("name"));

                headsetPlugged = true;
            }
            else
            {
                log("headset unplugged");
                // Stopping on unplug is on by default through "stopIfUnplugged". stopPlayer(true)
                // means no reconnect is attempted.
                if (headsetPlugged && settings.getBoolean("stopIfUnplugged", true))
                {
                    stopPlayer( true);
                    if (!isRecording())
                    {
                        stopSelf();
                    }
                }
            }
        }
    };

    /**
     * Splits at the first " - ": "Artist - Song - Remix" gives author "Artist" and songname "Song
     * - Remix". Text without the separator is all author, with an empty songname. The entry is
     * stamped with the local time as HH:mm.
     */
    private void addToSongList(String info)
    {
        String author = "";
        String songname = "";
        if (info.indexOf(" - ") != -1)
        {
            author = info.substring(0, info.indexOf(" - "));
            songname = info.substring(info.indexOf(" - ") + 3);
        }
        else
        {
            author = info;
        }
        String timestamp = new SimpleDateFormat("HH:mm").format(new Date());

        RadioList.getInstance().addSong(author, songname, timestamp, currentTitle);
    }

    /**
     * Publishes artist, title and artwork to the remote control client. A duration of -1 marks the
     * live stream as having no length.
     */
    private void bluetoothNotifyChange(String artist, String title, Bitmap bitmap)
    {
        if (ApolloUtils.hasIceCreamSandwich())
        {
            remoteControlClient.editMetadata(true)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title)
                    .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, -1L)
                    .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmap)
                    .apply();

        }

    }

    /**
     * Stops with interrupted=true so no reconnect is scheduled while the call lasts. The flag is
     * set only when playback was active, so a call during silence does not start audio afterwards.
     */
    private void callDetect()
    {
        if (isPlaying.get())
        {
            pausedForDial.set(true);
            stopPlayer( true);
        }
    }

    /**
     * Clients never bind; they talk to the service through start intents and receive broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Builds a fresh player with every listener attached, including a new PreparedListener each
     * time. playerReady is false while this runs.
     */
    private void initMediaPlayer()
    {
        playerReady.set(false);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnInfoListener(infoListener);
        mediaPlayer.setOnPreparedListener(new PreparedListener());
        mediaPlayer.setOnErrorListener(errorListener);
        mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        playerReady.set(true);
    }

    /**
     * Points media-button intents at MediaButtonIntentReceiver and declares the transport keys the
     * lock screen and remote controls may send.
     */
    private void initRemoteControlClient()
    {

        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        if (ApolloUtils.hasIceCreamSandwich())
        {
            mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
            // build the PendingIntent for the remote control client
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(mediaButtonReceiver);
            PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(
                        getApplicationContext(), 0, mediaButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // create and register the remote control client
                remoteControlClient = new RemoteControlClient(mediaPendingIntent);
                audioManager.registerRemoteControlClient(remoteControlClient);

            PendingIntent pi = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);

            remoteControlClient = new RemoteControlClient(pi);
            remoteControlClient.setTransportControlFlags(
                    RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                            RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                            RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                            RemoteControlClient.FLAG_KEY_MEDIA_STOP |
                            RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                            RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE);

            audioManager.registerRemoteControlClient(remoteControlClient);
        }

    }

    /**
     * Recording counts as active whenever the recorder is not in its stopped state.
     */
    private boolean isRecording()
    {
        return !streamRecorder.isStopRecording();
    }

    /**
     * Applies one gain per band for all BASSMediaPlayer.EQ_LINES bands, reading "eq_param_<i>"
     * with a default of 0. When "eq_enabled" is false, every band is set to 0. Callers must make
     * sure bassMediaPlayer exists.
     */
    private void loadEQ()
    {
        if (settings.getBoolean("eq_enabled", true))
        {
            LogHelper.e(TAG, "loadEQ");
            for (int i = 0; i < BASSMediaPlayer.EQ_LINES; i++)
            {
                bassMediaPlayer.setEQParam(i, settings.getFloat("eq_param_" + i, 0.0f));
            }
        }
        else
        {
            for (int i = 0; i < BASSMediaPlayer.EQ_LINES; i++)
            {
                bassMediaPlayer.setEQParam(i, 0.0f);
            }
        }

    }

    /**
     * Static so nested tasks and listeners can log without a service reference.
     */
    public static void log(String _msg)
    {
        if (inDebug && _msg != null)
        {
            Log.w(TAG, _msg);
        }
    }

    private void sendBuffering(long percent)
    {
        Intent intent = new Intent();
        intent.setAction(EVENT_BUFFERING);
        intent.putExtra(FIELD_BUFFERING_PROGRESS, percent);
        sendBroadcast(intent);
    }

    /**
     * Also switches the widgets to the connecting text for the current title.
     */
    private void sendStartConnecting()
    {
        Intent intent = new Intent();
        intent.setAction(EVENT_START_CONNECTING);
        intent.putExtra(FIELD_PLAYBACK_URL, playbackUrl);
        intent.putExtra(FIELD_RADIO_TITLE, currentTitle);
        sendBroadcast(intent);
        sendToWidget(currentTitle, getString(R.string.connecting_to_stream));
    }

    private void sendStartPlay()
    {
        Intent intent = new Intent();
        intent.setAction(EVENT_START_PLAYBACK);
        intent.putExtra(FIELD_PLAYBACK_URL, playbackUrl);
        intent.putExtra(FIELD_RADIO_TITLE, currentTitle);

        sendBroadcast(intent);
    }

    private void sendStartRecord()
    {
        Intent intent = new Intent();
        intent.setAction(EVENT_START_RECORDING);
        intent.putExtra(FIELD_RECORD_URL, recordingUrl);
        intent.putExtra(FIELD_RECORD_FILENAME, recordingFilename);
        sendBroadcast(intent);
    }

    /**
     * Reports the stored playback URL, or the first channel's stream when none is stored, so the
     * channel list must not be empty. The widgets show the station and last song while playing,
     * and the app name otherwise.
     */
    private void sendStatus()
    {
        Intent intent = new Intent();
        intent.setAction(EVENT_STATUS);
        intent.putExtra(FIELD_PLAYBACK_URL, settings.getString(FIELD_PLAYBACK_URL, RadioList.getInstance().channels.get(0).stream));
        intent.putExtra(FIELD_RADIO_TITLE, currentTitle);
        intent.putExtra(FIELD_RECORD_URL, recordingUrl);
        intent.putExtra(FIELD_RECORD_FILENAME, recordingFilename);
        intent.putExtra(FIELD_SONG_INFO, lastSongInfo);
        intent.putExtra(FIELD_PLAYBACK, isPlaying.get());
        intent.putExtra(FIELD_RECORDING, isRecording());
        sendBroadcast(intent);
        if (isPlaying.get())
        {
            sendToWidget(currentTitle, lastSongInfo);
        }
        else
        {
            sendToWidget(getString(R.string.app_name), "");
        }
    }

    /**
     * The stop broadcast also resets both widgets to the app name.
     */
    private void sendStopPlay()
    {
        Intent intent = new Intent();
        intent.setAction(EVENT_STOP_PLAYBACK);
        intent.putExtra(FIELD_PLAYBACK_URL, playbackUrl);
        intent.putExtra(FIELD_RADIO_TITLE, currentTitle);
        sendBroadcast(intent);

        sendToWidget(getString(R.string.app_name), "");
    }

    private void sendStopRecord()
    {
        Intent intent = new Intent();
        intent.setAction(EVENT_STOP_RECORDING);
        intent.putExtra(FIELD_RECORD_URL, recordingUrl);
        intent.putExtra(FIELD_RECORD_FILENAME, recordingFilename);
        sendBroadcast(intent);
    }

    /**
     * Updates both home-screen widgets and the remote-control metadata together. The artwork comes
     * from the image loader's disk cache and falls back to default_image when the file cannot be
     * decoded.
     */
    private void sendToWidget(String header, String title)
    {

        // Explicit intent to PlayWidgetProvider carrying the header, song text and the channel's
        // logo URL.
        Intent intent = new Intent(this, PlayWidgetProvider.class);
        intent.setAction("com.fenvino.radio.ACTION_WIDGET_UPDATE");
        intent.putExtra("radioTitle", header);
        intent.putExtra("songInfo", title);
        // The logo is looked up by the current playbackUrl, so the widgets show the channel now
        // playing even when called for a recording.
        RadioChannel rc = RadioList.getInstance().getChannelByUrl(playbackUrl);
        intent.putExtra("imageUrl", rc.logo);

        sendBroadcast(intent);
        // A copy retargeted at LockWidgetProvider, so both widgets get identical extras.
        sendBroadcast(new Intent(intent).setClass(this, LockWidgetProvider.class));

        ImageLoader imageLoader = ImageLoader.getInstance();
        // The logo URL is the disk-cache key, so artwork appears only after the image loader has
        // cached it.
        File imageFile = imageLoader.getDiskCache().get(rc.logo);
        Bitmap imageBitmap = BitmapFactory.decodeFile(imageFile.getPath());
        if (imageBitmap == null)
        {
            imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_image);
        }

        bluetoothNotifyChange(header, title, imageBitmap);
    }

    /**
     * Shortcut for the playback notification.
     */
    private void showNotification(String _channelName, String _streamInfo)
    {
        showNotification(NotificationHelper.RADIO_NOTIFICATION_ID, _channelName, _streamInfo);
    }

    // type is the id of the playback or the recording notification
    private void showNotification(int type, String _channelName, String _streamInfo)
    {

        // Artwork comes from the current channel's cached logo, as in sendToWidget.
        RadioChannel rc = RadioList.getInstance().getChannelByUrl(playbackUrl);

        ImageLoader imageLoader = ImageLoader.getInstance();

        File imageFile = imageLoader.getDiskCache().get(rc.logo);

        Bitmap img = null;
        // Decodes only a file that exists; a missing or undecodable file falls back to
        // default_image.
        if (imageFile.exists())
            img = BitmapFactory.decodeFile(imageFile.getPath());
        if (img == null)
        {
            img = BitmapFactory.decodeResource(getResources(), R.drawable.default_image);
        }
        // A type matching neither id builds no notification.
        if (type == NotificationHelper.RADIO_NOTIFICATION_ID)
        {
            notificationHelper.buildNotification(currentTitle, _channelName, _streamInfo, img, true);

        }
        else if (type == NotificationHelper.RECORDING_NOTIFICATION_ID)
        {
            notificationHelper.buildRecordingNotification(currentTitle, _channelName, img);
        }

    }

    /**
     * Resets the counter so the next user-started play gets the full retry budget again. The toast
     * is posted because stopPlayer can run on the reconnect Timer thread.
     */
    private void showStreamError()
    {
        connectionAttempts = 0;
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(RadioService.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Plays playbackUrl with the engine chosen by "use_default_player". The other engine is
     * stopped or released first so that only one plays. An exception is logged and handled as a
     * stream failure: the start is retried, then the error is shown and the service stops.
     */
    private void startPlayer()
    {
        // Cleared so a later idle call state does not restart playback a second time.
        pausedForDial.set(false);
        MediaButtonIntentReceiver.registerListener(this);

        try
        {
            if (settings.getBoolean("use_default_player", false))
            {
                if (mediaPlayer == null)
                {
                    initMediaPlayer();
                }
                else
                {
                    // Tears down the old player first; stopPlayer(true) also stops BASS and
                    // broadcasts EVENT_STOP_PLAYBACK before the new connection starts.
                    stopPlayer( true);
                    initMediaPlayer();
                }
                if (bassMediaPlayer != null)
                {
                    bassMediaPlayer.stop();
                }

                // prepareAsync returns at once. PreparedListener starts playback and sets the
                // playing state once the stream is ready.
                sendStartConnecting();
                playerReady.set(false);
                mediaPlayer.setDataSource(playbackUrl);
                mediaPlayer.prepareAsync();
            }
            else
            {

                // Switching to BASS releases any MediaPlayer so only one engine is active.
                if (mediaPlayer != null)
                {
                    log("release mediaplayer");

                    try
                    {
                        if (mediaPlayer.isPlaying())
                        {
                            mediaPlayer.stop();
                        }
                        mediaPlayer.release();

                    }
                    catch (Exception e1)
                    {
                        e1.printStackTrace();
                    }
                    mediaPlayer = null;
                    log("release complete");

                }
                // Metadata polling belongs to the MediaPlayer path, so it is stopped here.
                if (metaUpdateTimer != null)
                {
                    metaUpdateTimer.cancel();
                    metaUpdateTimer = null;
                }

                if (bassMediaPlayer == null)
                {
                    bassMediaPlayer = new BASSMediaPlayer(this, bassEventListener);
                }

                // An empty proxy string is passed when "use_proxy" is off.
                if (!settings.getBoolean("use_proxy", false))
                {

                    bassMediaPlayer.play(playbackUrl, "");
                }
                else
                {
                    bassMediaPlayer.play(playbackUrl,settings.getString("proxy_server", ""));
                }

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            stopPlayer( false);
        }
    }

    private void startRecording()
    {
        streamRecorder.startRecording(recordingUrl, recordingFilename, false, recordingListener);
    }

    /**
     * interrupted=true is an intended stop: it broadcasts EVENT_STOP_PLAYBACK and cancels metadata
     * polling. interrupted=false is a failure and schedules a retry. Both release the MediaPlayer,
     * stop BASS and set the remote state to stopped.
     */
    private void stopPlayer(boolean interrupted)
    {

        log("stopPlayer " + interrupted);
        isPlaying.set(false);
        // The playback notification is refreshed with the connecting text before teardown.
        showNotification(getString(R.string.connecting_to_stream), "");
        playerReady.set(false);
        if (ApolloUtils.hasIceCreamSandwich())
        {
            remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
        }
        if (mediaPlayer != null)
        {
            log("release mediaplayer");

            try
            {
                if (mediaPlayer.isPlaying())
                {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();

            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }
            mediaPlayer = null;
            log("release complete");

        }
        playerReady.set(true);

        // On a failure the polling timer keeps running; onPrepared replaces it if the retry
        // succeeds.
        if (metaUpdateTimer != null && interrupted)
        {
            metaUpdateTimer.cancel();
            metaUpdateTimer = null;
        }
        if (bassMediaPlayer != null)
        {
            bassMediaPlayer.stop();
        }
        // Cancels any pending retry, so at most one reconnect is ever queued.
        if (reconnectTimer != null)
        {
            reconnectTimer.cancel();
        }
        if (interrupted)
        {
            sendStopPlay();
        }
        if (!interrupted)
        {
            // retry the stream after a short delay until the configured attempt limit is reached
            if (connectionAttempts < settings.getInt("reconnect_attemps", 5))
            {
                connectionAttempts++;
                reconnectTimer = new Timer();
                reconnectTimer.schedule(new TimerTask()
                {

                    @Override
                    public void run()
                    {
                        startPlayer();
                    }
                }, 1000);
            }
            else
            {
                showStreamError();
                sendStopPlay();
                // isPlaying() stays true while recording, so the service keeps running for the
                // recorder after playback gives up.
                if (!isPlaying())
                {
                    stopSelf();
                }
            }
        }
    }

    /**
     * Dispatches one start intent by action. Every branch runs on the calling thread, and the play
     * branches start connecting without waiting.
     */
    public void handleMessage(Intent _intent)
    {
        log("get message " + _intent.getAction());
        if (_intent.getAction().equals(ACTION_PLAY_STREAM))
        {

            String requestedUrl = _intent.getStringExtra(FIELD_PLAYBACK_URL);
            String radioTitle = _intent.getStringExtra(FIELD_RADIO_TITLE);
            // Without a URL, play resumes the stored station, or the first channel when none is
            // stored, and takes its title from the channel list.
            if (requestedUrl == null)
            {
                requestedUrl = settings.getString(FIELD_PLAYBACK_URL, RadioList.getInstance().channels.get(0).stream);
                radioTitle = RadioList.getInstance().getChannelByUrl(requestedUrl).title;
            }

            // Requesting the station that is already playing (URLs compared ignoring case) acts as
            // a toggle and stops it.
            if (playbackUrl.equalsIgnoreCase(requestedUrl) && isPlaying.get())
            {
                stopPlayer(true);
                if (!isRecording())
                {
                    stopSelf();
                }
            }
            else
            {
                playbackUrl = requestedUrl;
                currentTitle = radioTitle;
                startPlayer();
            }

        }
        else if (_intent.getAction().equals(ACTION_PLAY_NEXT_STREAM))
        {
            // The next channel is found relative to the current playbackUrl in RadioList.
            RadioChannel channel = RadioList.getInstance().getChannelByUrl(playbackUrl);
            channel = RadioList.getInstance().getNextChannel(channel, false);
            playbackUrl = channel.stream;
            currentTitle = channel.title;
            startPlayer();
        }
        else if (_intent.getAction().equals(ACTION_PLAY_PREV_STREAM))
        {
            RadioChannel channel = RadioList.getInstance().getChannelByUrl(playbackUrl);
            channel = RadioList.getInstance().getPrevChannel(channel, false);
            playbackUrl = channel.stream;
            currentTitle = channel.title;
            startPlayer();
        }
        else if (_intent.getAction().equals(ACTION_STOP_PLAYBACK))
        {
            stopPlayer(true);
            if (!isRecording())
            {
                stopSelf();
            }
        }
        else if (_intent.getAction().equals(ACTION_RECORD_STREAM))
        {
            // Acts as a toggle: a second record request stops the running recording.
            if (isRecording())
            {
                streamRecorder.stopRecording();
            }
            else
            {
                recordingUrl = _intent.getStringExtra(FIELD_RECORD_URL);
                recordingFilename = _intent.getStringExtra(FIELD_RECORD_FILENAME);
                startRecording();
            }
        }
        else if (_intent.getAction().equals(ACTION_STOP_RECORDING))
        {
            streamRecorder.stopRecording();

        }
        else if (_intent.getAction().equals(ACTION_SEND_STATUS))
        {
            sendStatus();
            // A status query may start the service just to answer, so it stops again when idle.
            if (!isPlaying())
            {
                stopSelf();
            }
        }
        else if (_intent.getAction().equals(ACTION_CHANGE_EQ_PARAM))
        {
            // BASS is the only engine with an equalizer, so the change is ignored while BASS has
            // not been created.
            int line = _intent.getIntExtra(FIELD_EQ_LINE, 0);
            float gain = _intent.getFloatExtra(FIELD_EQ_GAIN, 0);
            log("Set EQ param " + line + " to " + gain);
            if (bassMediaPlayer != null)
            {
                bassMediaPlayer.setEQParam(line, gain);
            }
        }
        else if (_intent.getAction().equals(ACTION_CHANGE_EQ_ENABLED))
        {

            // The intent carries no value here: loadEQ re-reads "eq_enabled" and the band gains
            // from preferences, so the sender must store them first.
            if (bassMediaPlayer != null)
            {
                loadEQ();
            }
        }
        else
        {
            if (!isPlaying())
            {
                stopSelf();
            }
        }
    }

    /**
     * True when either playback or recording is active; the stopSelf decisions use this combined
     * state.
     */
    public boolean isPlaying()
    {
        return isPlaying.get() || isRecording();
    }

    @Override
    public void onCall()
    {
        LogHelper.e(TAG, "onCall");
        callDetect();
    }

    /**
     * Acquires everything the service holds for its whole life, and onDestroy releases each item.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        log("service create");
        settings = getSharedPreferences("AnimeRadio", MODE_PRIVATE);
        callListener = new CallListener(this);
        telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        telephonyManager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);

        PowerManager powerManager = (PowerManager)getSystemService(Service.POWER_SERVICE);
        // The partial wake lock keeps the CPU running for streaming with the screen off. It is
        // held from creation until onDestroy.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Power Tag");
        wakeLock.acquire();
        notificationHelper = new NotificationHelper(this);
        final IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // Reset before registering, so only a plug reported by the headset broadcast can set it.
        headsetPlugged = false;
        registerReceiver(headsetListener, filter);
        MediaButtonIntentReceiver.registerListener(this);
        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested once per service lifetime, not per stream, and abandoned in
        // onDestroy.
        audioManager.requestAudioFocus(afChangeListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request transient focus that allows ducking.
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

        initRemoteControlClient();
    }

    /**
     * Releases players, timers, audio focus, the remote control client, the call listener and the
     * wake lock.
     */
    @Override
    public void onDestroy()
    {
        log("service destroy");

        unregisterReceiver(headsetListener);

        if (mediaPlayer != null)
        {
            mediaPlayer.release();

        }
        if (bassMediaPlayer != null)
        {
            bassMediaPlayer.release();

        }
        if (metaUpdateTimer != null)
        {
            metaUpdateTimer.cancel();
        }
        if (reconnectTimer != null)
        {
            reconnectTimer.cancel();
        }
        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(afChangeListener);
        if (ApolloUtils.hasIceCreamSandwich())
        {
            audioManager.unregisterRemoteControlClient(remoteControlClient);
        }
        try
        {
            if (telephonyManager != null)
            {
                telephonyManager.listen(callListener, PhoneStateListener.LISTEN_NONE);
            }
            callListener = null;
        }
        catch (Exception _ex)
        {
            _ex.printStackTrace();
        }

        try
        {
            if (wakeLock != null)
            {
                wakeLock.release();
            }
            wakeLock = null;
            log("stop wakelock");

        }
        catch (Exception _ex)
        {
            _ex.printStackTrace();
        }

        // Persists the song history that addToSongList built during playback.
        RadioList.getInstance().save();
        // Only the playback notification is removed here; the recording one is removed
        // when recording stops.
        notificationHelper.killNotification(NotificationHelper.RADIO_NOTIFICATION_ID);

        super.onDestroy();
    }

    /**
     * Resumes only a stream that callDetect stopped.
     */
    @Override
    public void onIdle()
    {
        LogHelper.e(TAG, "onIdle");
        if (pausedForDial.get())
        {
            startPlayer();
        }
    }

    @Override
    public void onOffHook()
    {
        LogHelper.e(TAG, "onOffHook");
        callDetect();
    }

    /**
     * A null intent or null action only stops the service when idle, returning START_NOT_STICKY.
     * Every other case returns START_STICKY, so the system may restart the service with a null
     * intent.
     */
    @Override
    public int onStartCommand(Intent _intent, int _flags, int _startId)
    {
        log("onStartCommand " + _intent);

        if (_intent == null || _intent.getAction() == null)
        {
            if (!isPlaying())
            {
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        else
        {
            handleMessage(_intent);
        }

        return START_STICKY;
    }

    /**
     * Only the "StreamTitle" key is passed on as a song title.
     */
    public void playerMetadata(String key, String meta)
    {
        // The whole meta value becomes the artist part with an empty title, so the song info
        // equals the raw meta text.
        if ((key != null) && key.equalsIgnoreCase("StreamTitle"))
        {
            playerReceiveSongTitle(meta, "");
        }
        log("meta " + key + " " + meta);
    }

    /**
     * Example: artist "A" with title "B" gives "A - B"; with an empty title it gives just "A".
     * Called from BASS callbacks and the metadata Timer thread as well as the main thread.
     */
    public void playerReceiveSongTitle(String artist, String title)
    {
        lastSongInfo = artist + (TextUtils.isEmpty(title) ? "" : (" - " + title));
        sendSongName(lastSongInfo);
        showNotification(artist, title);
    }

    /**
     * Updates the widgets, appends to the song history and broadcasts EVENT_SONG_INFO, in that
     * order.
     */
    protected void sendSongName(String songName)
    {
        if (songName != null)
        {
            sendToWidget(currentTitle, songName);
            addToSongList(songName);
            Intent intent = new Intent();
            intent.setAction(EVENT_SONG_INFO);
            intent.putExtra(FIELD_SONG_INFO, songName);
            sendBroadcast(intent);
        }
    }

    protected void showRecordCompleteNotification(final String filename, final boolean error)
    {

        // Removes the recording notification and broadcasts the stop before the toast is
        // shown on the main thread.
        notificationHelper.killNotification(NotificationHelper.RECORDING_NOTIFICATION_ID);
        sendStopRecord();
        handler.post(new Runnable()
        {

            @Override
            public void run()
            {
                if (error)
                {
                    Toast.makeText(RadioService.this, getString(R.string.recording_failed), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Toast.makeText(RadioService.this, getString(R.string.file) + " " + filename + " " + getString(R.string.recorded), Toast.LENGTH_LONG)
                            .show();
                }
            }
        });
    }

    /**
     * Shows the recording notification and broadcasts EVENT_START_RECORDING with the stored URL
     * and filename.
     */
    protected void startRecordNotification()
    {
        showNotification(NotificationHelper.RECORDING_NOTIFICATION_ID, getString(R.string.recording), "");
        sendStartRecord();
    }

    /**
     * Runs on the metadata Timer thread. An IOException is only logged, so the next tick tries
     * again.
     */
    class MetaUpdateTask extends TimerTask
    {

        @Override
        public void run()
        {
            try
            {
                icyStreamMeta.refreshMeta();
                playerReceiveSongTitle(icyStreamMeta.getStreamTitle(), "");
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * Does for the MediaPlayer engine what onStartPlayback does for BASS. It then starts title
     * polling at once, with delay 0, repeating every META_UPDATE_INTERVAL.
     */
    class PreparedListener implements MediaPlayer.OnPreparedListener
    {

        @Override
        public void onPrepared(MediaPlayer mp)
        {
            log("onPrepared");
            mp.start();
            playerReady.set(true);

            connectionAttempts =0;
            settings.edit().putString(FIELD_PLAYBACK_URL, playbackUrl).commit();
            isPlaying.set(true);
            sendStartPlay();
            showNotification("", "");
            try
            {
                icyStreamMeta = new IcyStreamMeta(new URL(playbackUrl));
                // Cancels any earlier polling timer so only one poll runs per stream.
                if (metaUpdateTimer != null)
                {
                    metaUpdateTimer.cancel();
                }
                metaUpdateTimer = new Timer();
                metaUpdateTimer.schedule(new MetaUpdateTask(), 0, META_UPDATE_INTERVAL);
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
            // Clears the flag before startPlayer, so this restart happens only once.
            if (reconnectAfterPrepare.get())
            {
                log("reconnectAfterPrepare");
                reconnectAfterPrepare.set(false);
                startPlayer();
            }
        }
    }
}
