/*
 * Drives RadioService through the activity, broadcasts, widgets and system shadows, checking what
 * the playing engine does. Stations come from the local server, and "playing" means both that the
 * service reports playback and that the saved playback URL names the expected station. The
 * service's private engine is reached by reflection to read live equalizer gains. Each test sets
 * preferences in the "AnimeRadio" file before launch, then waits for asynchronous service effects.
 */
package com.fenvino.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenvino.AppTestBase;
import com.fenvino.R;
import com.fenvino.data.RadioList;
import com.fenvino.widget.LockWidgetProvider;
import com.fenvino.widget.PlayWidgetProvider;
import com.un4seen.bass.BASS;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class RadioServiceTest extends AppTestBase {

    private SharedPreferences prefs() {
        return app.getSharedPreferences("AnimeRadio", Context.MODE_PRIVATE);
    }

    /**
     * Each path serves "Artist - Track", and its title is the path without the slash, so "/a"
     * becomes "a".
     */
    private void stations(String... paths) {
        for (String p : paths) {
            server.stream(p, "Artist - Track");
            RadioList.getInstance().addChannel(p.substring(1), server.url(p), "mp3");
        }
    }

    private boolean playing(String path) {
        return service != null && service.get().isPlaying()
                && server.url(path).equals(prefs().getString(RadioService.FIELD_PLAYBACK_URL, ""));
    }

    private void tap(int pos) {
        shadowOf((ListView) activity.findViewById(R.id.lvChannels)).performItemClick(pos);
    }

    /**
     * Settings is pager page 4, which is switched to first so that its views can be found.
     */
    private View settings(int id) {
        ((ViewPager) activity.findViewById(R.id.vpPager)).setCurrentItem(4);
        return activity.findViewById(id);
    }

    /**
     * getDeclaredField only sees fields declared on the object's own class, not on its
     * superclasses.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Reads the gain that BASS currently applies for one band, using the effect handles held in
     * the player's equalizer array.
     */
    private float gain(int band) throws Exception {
        int[] eq = (int[]) field(field(service.get(), "bassMediaPlayer"), "equalizer");
        BASS.BASS_DX8_PARAMEQ p = new BASS.BASS_DX8_PARAMEQ();
        assertTrue(BASS.BASS_FXGetParameters(eq[band], p));
        return p.fGain;
    }

    @Test
    public void equalizerChangesReachThePlayingEngine() throws Exception {
        stations("/a");
        launch();
        tap(0);
        waitUntil("playback", () -> playing("/a"));
        ((SeekBar) settings(R.id.sb32)).setProgress(75);
        waitUntil("band 0 gain", () -> gain(0) == 7.5f);
        ((CheckBox) settings(R.id.cbEqualizer)).setChecked(false);
        waitUntil("flat equalizer", () -> gain(0) == 0f);
        assertEquals(7.5f, prefs().getFloat("eq_param_0", 0), 0);
        // a saved gain shows at the same step when Settings opens again, and stays saved
        ((SeekBar) settings(R.id.sb64)).setProgress(59);
        float saved = prefs().getFloat("eq_param_1", 0);
        controller.pause().stop().destroy();
        launch();
        // After relaunch, the slider shows step 59 again and the stored gain is unchanged, so step
        // and gain convert back exactly.
        assertEquals(59, ((SeekBar) settings(R.id.sb64)).getProgress());
        assertEquals(saved, prefs().getFloat("eq_param_1", 0), 0);
    }

    @Test
    public void aSetProxyCarriesTheStream() throws Exception {
        server.stream("/live", "Artist - Track");
        RadioList.getInstance().addChannel("Remote", "http://radio.example/live", "mp3");
        launch();
        ((CheckBox) settings(R.id.cbUseProxy)).setChecked(true);
        ((EditText) settings(R.id.etProxyServer)).setText(server.address());
        tap(0);
        waitUntil("playback through the proxy", () -> service != null && service.get().isPlaying());
        // The logged request line holds the absolute URL, the form a client sends to an HTTP
        // proxy.
        assertTrue(server.requests.toString(), server.requests.contains("GET http://radio.example/live HTTP/1.1"));
    }

    @Test
    public void autostartPlaysTheLastStationOnAFreshLaunch() throws Exception {
        stations("/a", "/b");
        prefs().edit().putString(RadioService.FIELD_PLAYBACK_URL, server.url("/b")).commit();
        launch();
        // Even with a saved station, nothing may start while autostart is off.
        pump();
        pump();
        assertNull("nothing plays with autostart off", service);
        controller.pause().stop().destroy();
        prefs().edit().putBoolean("autostart", true).commit();
        launch();
        waitUntil("autostart of the last station", () -> playing("/b"));
    }

    @Test
    public void widgetsShowTheSongAndDriveTheService() throws Exception {
        stations("/a", "/b", "/c");
        launch();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int play = widgets.createWidget(PlayWidgetProvider.class, R.layout.new_widget);
        // Creating the play widget asks the service for its status.
        assertEquals(RadioService.ACTION_SEND_STATUS, shadowOf(app).peekNextStartedService().getAction());
        int lock = widgets.createWidget(LockWidgetProvider.class, R.layout.lock_widget);
        tap(0);
        // Both widgets must show station "a" and its track.
        for (final int id : new int[]{play, lock}) {
            waitUntil("widget " + id + " shows the song", () ->
                    "a".equals(text(widgets.getViewFor(id), R.id.tvTitle))
                            && text(widgets.getViewFor(id), R.id.tvTrack).contains("Track"));
        }
        // Robolectric hands a widget update to every matching receiver, so check the lock widget was addressed
        boolean toLock = false;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            toLock |= i.getComponent() != null && LockWidgetProvider.class.getName().equals(i.getComponent().getClassName());
        }
        assertTrue(toLock);
        // Next from either widget advances through the list: /a goes to /b, then /b goes to /c.
        widgets.getViewFor(play).findViewById(R.id.btnNext).performClick();
        waitUntil("next station from the play widget", () -> playing("/b"));
        widgets.getViewFor(lock).findViewById(R.id.btnNext).performClick();
        waitUntil("next station from the lock widget", () -> playing("/c"));
        waitUntil("lock widget shows it", () -> "c".equals(text(widgets.getViewFor(lock), R.id.tvTitle)));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void key(int code) {
        // A key-down media button event is broadcast, as a headset or remote control would send.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
    }

    @Test
    public void playAndPreviousMediaKeysDriveTheService() throws Exception {
        stations("/a", "/b");
        prefs().edit().putString(RadioService.FIELD_PLAYBACK_URL, server.url("/b")).commit();
        launch();
        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        // Play resumes the saved station /b. Previous then moves to /a, the station before it.
        waitUntil("play key resumes the last station", () -> playing("/b"));
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        waitUntil("previous key", () -> playing("/a"));
    }

    @Test
    public void aCallPausesPlaybackUntilItEnds() throws Exception {
        stations("/a");
        launch();
        tap(0);
        waitUntil("playback", () -> playing("/a"));
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call stops playback and shows the play button again. Returning to idle resumes
        // the same station.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        waitUntil("stop on ringing", () -> !service.get().isPlaying()
                && activity.findViewById(R.id.btnPlay).getVisibility() == View.VISIBLE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitUntil("resume after the call", () -> playing("/a"));
    }

    private void headset(int state) {
        // Sticky broadcasts keep the last state. Each unplug (0) follows a plug (1), so it is seen
        // as a change.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        pump();
    }

    @Test
    public void headsetUnplugStopsPlaybackOnlyWhenSet() throws Exception {
        stations("/a");
        prefs().edit().putBoolean("stopIfUnplugged", false).commit();
        launch();
        tap(0);
        waitUntil("playback", () -> playing("/a"));
        headset(1);
        headset(0);
        // With stopIfUnplugged false, unplugging leaves playback running.
        assertTrue("still playing with the setting off", playing("/a"));
        ((CheckBox) settings(R.id.cbStopPlaybackUnplugged)).setChecked(true);
        headset(1);
        headset(0);
        // With the setting on, unplugging ends the service.
        waitUntil("stop on unplug", () -> service == null);
    }

    @Test
    public void duckingCutsTheVolumeToAThirdAndGainRestoresIt() throws Exception {
        stations("/a");
        launch();
        tap(0);
        waitUntil("playback", () -> playing("/a"));
        AudioManager am = (AudioManager) service.get().getSystemService(Context.AUDIO_SERVICE);
        // Ducking cuts volume 14 to 4, because 14 / 3 in integer division is 4. Regaining focus
        // restores 14.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 14, 0);
        AudioManager.OnAudioFocusChangeListener l = shadowOf(am).getLastAudioFocusRequest().listener;
        l.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        l.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(14, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // the service gives focus back when it ends
        tap(0);
        waitUntil("stopped", () -> service == null);
        // Stopping must abandon focus with the same listener that was registered.
        assertEquals(l, shadowOf(am).getLastAbandonedAudioFocusListener());
    }
}
