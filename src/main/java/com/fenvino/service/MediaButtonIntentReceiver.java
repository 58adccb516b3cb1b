/*
 * Turns hardware media-button presses into RadioHelper playback calls, and registers itself with
 * AudioManager as the media button receiver. Registration is counted in a static field, so the
 * component stays registered until the count falls back to zero. Only ACTION_MEDIA_BUTTON
 * broadcasts are acted on: key-down events pick play, stop, next or previous by key code, and the
 * broadcast is then aborted when it is ordered.
 */
package com.fenvino.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;
import android.view.KeyEvent;

/**
 * Слушатель нажатий на hard media-кнопки и также включение/выключение наушников
 * 
 * adb shell input keyevent KEYCODE_MEDIA_PLAY_PAUSE
 *
 * public static final int KEYCODE_MEDIA_STOP = 86;
 * public static final int KEYCODE_MEDIA_NEXT = 87;
 * public static final int KEYCODE_MEDIA_PREVIOUS = 88;
 */
public class MediaButtonIntentReceiver extends WakefulBroadcastReceiver{
	static String tag = MediaButtonIntentReceiver.class.getSimpleName();
	
	static boolean inDebug = true;

	/**
	 * Shared by every caller in the process and raised once per registerListener call.
	 */
	private static int registrationCount = 0;

	public static void log(String text) {
		if(!inDebug || text==null)
			return;
		Log.i(tag, text);
	}

	/**
	 * Each call adds one to the count, including repeat calls for a component that is already
	 * registered.
	 */
	public static void registerListener(Context context){
		AudioManager audioMgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		ComponentName remoteName = new ComponentName(context.getPackageName(), MediaButtonIntentReceiver.class.getName());

		audioMgr.registerMediaButtonEventReceiver(remoteName);

		registrationCount++;
        log("Register, count: " + registrationCount);
	}

	/**
	 * Lowers the count and unregisters only when it reaches zero: after two registrations, the
	 * first call leaves the count at 1 and just logs.
	 */
	private static void unregisterListener(Context context){
		registrationCount--;

		if(registrationCount == 0){
            log("Unregister succesfull");
			AudioManager audioMgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			ComponentName remoteName = new ComponentName(context.getPackageName(), MediaButtonIntentReceiver.class.getName());
			audioMgr.unregisterMediaButtonEventReceiver(remoteName);
		} else
            log("Unregister, count: " + registrationCount);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(action.equalsIgnoreCase(Intent.ACTION_MEDIA_BUTTON)) {
			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if(AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)){
				RadioHelper.stopPlayback(context);
			}
			else if(event != null && Intent.ACTION_MEDIA_BUTTON.equals(action)){
				// A press sends both a down and an up event; acting on down only keeps one press
				// from firing twice.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					log("Action ---->" + action + "  KeyEvent----->" + event.toString());
					int keycode = event.getKeyCode();
					// Each event carries one key code, so of these separate checks at most one
					// matches.
					if(KeyEvent.KEYCODE_MEDIA_NEXT == keycode){
						RadioHelper.playNextStation(context);
                    }
					if(KeyEvent.KEYCODE_MEDIA_PLAY == keycode){
						RadioHelper.playStream(context);
                    }
					if(KeyEvent.KEYCODE_MEDIA_PAUSE == keycode){
						RadioHelper.stopPlayback(context);
                    }
					// Play/pause and the headset hook button take the same path as PLAY.
					if(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keycode){
						RadioHelper.playStream(context);
                    }
					if(KeyEvent.KEYCODE_HEADSETHOOK == keycode){
						RadioHelper.playStream(context);
                    }
					if(KeyEvent.KEYCODE_MEDIA_PREVIOUS == keycode){
						RadioHelper.playPrevStation(context);
                    }
					if(KeyEvent.KEYCODE_MEDIA_STOP == keycode){
						RadioHelper.stopPlayback(context);
                    }
				}
			}
			
			//отменяем широковещательное сообщение ACTION_MEDIA_BUTTON,чтобы другой плеер не мог перехватить его
			if(isOrderedBroadcast())//добавляем проверку,чтобы убедиться что это возможно и ошибок при вызове не было
				abortBroadcast();
		}			
		else if(action.equalsIgnoreCase("android.intent.action.HEADSET_PLUG") ) {
		}
	}

}
