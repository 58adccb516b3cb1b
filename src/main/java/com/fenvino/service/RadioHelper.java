/*
 * Connects the UI to RadioService in both directions through intents. Static methods send commands
 * by starting the service with an action and extras. An instance registers a receiver that turns
 * the service's event broadcasts into RadioEventsListener calls. Each register() must be paired
 * with unregister() on the same context. Registering also sends ACTION_SEND_STATUS, so a new
 * screen can learn of playback or recording already under way through onLastStatus.
 */
package com.fenvino.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class RadioHelper
{
    private final Context context;
    private final RadioEventsListener listener;

    /**
     * Every extra is read up front whatever the action. Extras that an event does not carry come
     * back null and are passed on only by the branches that use them.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String url = intent.getStringExtra(RadioService.FIELD_PLAYBACK_URL);
            String title = intent.getStringExtra(RadioService.FIELD_RADIO_TITLE);
            String recordUrl = intent.getStringExtra(RadioService.FIELD_RECORD_URL);
            String filename = intent.getStringExtra(RadioService.FIELD_RECORD_FILENAME);
            String song = intent.getStringExtra(RadioService.FIELD_SONG_INFO);
            if (RadioService.EVENT_STATUS.equals(action))
            {
                // Both flags default to false when the broadcast leaves them out, so a bare status
                // reads as not playing and not recording.
                listener.onLastStatus(intent.getBooleanExtra(RadioService.FIELD_PLAYBACK, false),
                        intent.getBooleanExtra(RadioService.FIELD_RECORDING, false),
                        url, filename, recordUrl, title, song);
            }
            else if (RadioService.EVENT_START_CONNECTING.equals(action))
            {
                listener.onStartConnecting(url, title);
            }
            else if (RadioService.EVENT_BUFFERING.equals(action))
            {
                // Read as a long and defaults to 0 when absent.
                listener.onBuffering(intent.getLongExtra(RadioService.FIELD_BUFFERING_PROGRESS, 0));
            }
            else if (RadioService.EVENT_START_PLAYBACK.equals(action))
            {
                listener.onStartPlayback(url, title);
            }
            else if (RadioService.EVENT_STOP_PLAYBACK.equals(action))
            {
                // Stop events from this receiver always pass false as the third argument.
                listener.onStopPlayback(url, title, false);
            }
            else if (RadioService.EVENT_SONG_INFO.equals(action))
            {
                // Only the song extra from the broadcast is forwarded for this event.
                listener.onSongInfo("", "", song);
            }
            else if (RadioService.EVENT_START_RECORDING.equals(action))
            {
                // Recording events carry the record URL and file name, not the playback URL and
                // title.
                listener.onStartRecording(recordUrl, filename);
            }
            else if (RadioService.EVENT_STOP_RECORDING.equals(action))
            {
                listener.onStopRecording(recordUrl, filename, false);
            }
        }
    };

    public RadioHelper(Context context, RadioEventsListener listener)
    {
        this.context = context;
        this.listener = listener;
    }

    public void register()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(RadioService.EVENT_STATUS);
        filter.addAction(RadioService.EVENT_START_CONNECTING);
        filter.addAction(RadioService.EVENT_BUFFERING);
        filter.addAction(RadioService.EVENT_START_PLAYBACK);
        filter.addAction(RadioService.EVENT_STOP_PLAYBACK);
        filter.addAction(RadioService.EVENT_SONG_INFO);
        filter.addAction(RadioService.EVENT_START_RECORDING);
        filter.addAction(RadioService.EVENT_STOP_RECORDING);
        // The receiver is registered before the status request goes out, so any EVENT_STATUS reply
        // finds it already in place.
        context.registerReceiver(receiver, filter);
        context.startService(intent(context, RadioService.ACTION_SEND_STATUS));
    }

    public void unregister()
    {
        // Must follow a register() on the same context. Android throws IllegalArgumentException
        // when it is asked to unregister a receiver that is not registered.
        context.unregisterReceiver(receiver);
    }

    /**
     * Every command is an explicit intent to RadioService, and only the action tells the commands
     * apart.
     */
    private static Intent intent(Context context, String action)
    {
        return new Intent(context, RadioService.class).setAction(action);
    }

    public static void playStream(Context context)
    {
        // Sends the play action with no URL or title extras, unlike the overload below.
        context.startService(intent(context, RadioService.ACTION_PLAY_STREAM));
    }

    public static void playStream(Context context, String url, String title)
    {
        context.startService(intent(context, RadioService.ACTION_PLAY_STREAM)
                .putExtra(RadioService.FIELD_PLAYBACK_URL, url)
                .putExtra(RadioService.FIELD_RADIO_TITLE, title));
    }

    public static void stopPlayback(Context context)
    {
        context.startService(intent(context, RadioService.ACTION_STOP_PLAYBACK));
    }

    public static void playNextStation(Context context)
    {
        context.startService(intent(context, RadioService.ACTION_PLAY_NEXT_STREAM));
    }

    public static void playPrevStation(Context context)
    {
        context.startService(intent(context, RadioService.ACTION_PLAY_PREV_STREAM));
    }

    public static void recordStream(Context context, String url, String filename)
    {
        // The URL and file name go under the record fields, separate from the playback fields, so
        // a recording can differ from the station being played.
        context.startService(intent(context, RadioService.ACTION_RECORD_STREAM)
                .putExtra(RadioService.FIELD_RECORD_URL, url)
                .putExtra(RadioService.FIELD_RECORD_FILENAME, filename));
    }

    public static void stopRecording(Context context)
    {
        context.startService(intent(context, RadioService.ACTION_STOP_RECORDING));
    }

    public static void changeEQ(Context context, int band, float gain)
    {
        // The band travels as an int extra and the gain as a float extra.
        context.startService(intent(context, RadioService.ACTION_CHANGE_EQ_PARAM)
                .putExtra(RadioService.FIELD_EQ_LINE, band)
                .putExtra(RadioService.FIELD_EQ_GAIN, gain));
    }

    public static void setEnableEQ(Context context, boolean enabled)
    {
        context.startService(intent(context, RadioService.ACTION_CHANGE_EQ_ENABLED)
                .putExtra(RadioService.FIELD_EQ_ENABLED, enabled));
    }
}
