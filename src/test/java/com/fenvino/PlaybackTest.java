/*
 * End-to-end Robolectric playback tests. Channels point at LocalServer streams, and the tests
 * drive the activity, the foreground notification's inflated views and media-button broadcasts.
 * Many checks count server.requests per path to prove how often the app connected, retried or
 * stayed silent. Helpers wrap waitUntil for station and visibility conditions, and runFor turns it
 * into a timed wait. Order matters: streams and channels are set up before launch, and
 * notificationView needs a running service.
 */
package com.fenvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenvino.data.RadioList;
import com.fenvino.data.SongItem;
import com.fenvino.service.MediaButtonIntentReceiver;
import com.fenvino.views.SongsView;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class PlaybackTest extends AppTestBase {
    @Test
    public void tappingAStationPlaysItAndShowsTheSong() throws Exception {
        server.stream("/live", "Artist - Track");
        RadioList.getInstance().addChannel("Local", server.url("/live"), "mp3");
        launch();
        ListView lv = (ListView) activity.findViewById(R.id.lvChannels);
        // Row 1's colour is taken before playback as the unmarked reference.
        int plain = rowTitle(1).getCurrentTextColor();
        shadowOf(lv).performItemClick(0);
        waitUntil("playback", () -> activity.findViewById(R.id.btnStop).getVisibility() == View.VISIBLE);
        waitUntil("song", () -> ((TextView) activity.findViewById(R.id.tvTrackTitle)).getText().toString().contains("Track"));
        assertEquals(View.GONE, activity.findViewById(R.id.btnPlay).getVisibility());
        assertEquals("Local", text(R.id.tvStationTitle));
        // the playing row is marked
        assertEquals(app.getResources().getColor(R.color.colorAccent), rowTitle(0).getCurrentTextColor());
        assertEquals(plain, rowTitle(1).getCurrentTextColor());
        waitUntil("notification song", () -> notificationText(R.id.notification_base_line_two).equals("Artist - Track"));
        assertEquals("Local", notificationText(R.id.notification_base_line_one));
        // the player bar's tint stays off the notification's images of the same resources
        assertNull(((ImageView) notificationView().findViewById(R.id.notification_base_previous)).getDrawable().getColorFilter());
        // views[1] is the songs page; its first entry is the current song split at " - " into
        // title and track, tagged with the station.
        ListView songs = ((SongsView) activity.views[1]).lvItems;
        waitUntil("songs tab", () -> songs.getAdapter().getCount() > 0);
        SongItem song = (SongItem) songs.getAdapter().getItem(0);
        assertEquals("Artist", song.title);
        assertEquals("Track", song.track);
        assertEquals("Local", song.station);
    }

    @Test
    public void stopButtonSecondTapNotificationAndMediaKeysEndPlayback() throws Exception {
        // One stream serves all four stop methods in turn; each round starts playback afresh.
        server.stream("/live", "Artist - Track");
        RadioList.getInstance().addChannel("Local", server.url("/live"), "mp3");
        launch();
        for (int way = 0; way < 4; way++) {
            tap(0);
            waitPlaying("Local");
            // Ways 0 to 3: stop button, tapping the playing row again, the notification's collapse
            // button, and a media stop key.
            if (way == 0) activity.findViewById(R.id.btnStop).performClick();
            else if (way == 1) tap(0);
            else if (way == 2) notificationView().findViewById(R.id.notification_base_collapse).performClick();
            else mediaKey(KeyEvent.KEYCODE_MEDIA_STOP);
            final int w = way;
            // The lambda needs an effectively final copy of the loop counter.
            waitUntil("stopped by way " + w, () -> service == null && visible(R.id.btnPlay));
            assertEquals(View.GONE, activity.findViewById(R.id.btnStop).getVisibility());
        }
    }

    @Test
    public void nextPreviousAndRandomMoveThroughTheListOrTheFavourites() throws Exception {
        // Rows A, B, C with A and C as favourites. In the full list, next from A gives B and
        // previous gives A. In favourites, next goes A to C and wraps C to A, and previous wraps A
        // to C.
        for (String s : new String[]{"a", "b", "c"}) server.stream("/" + s, s + " - song");
        RadioList list = RadioList.getInstance();
        list.addChannel("A", server.url("/a"), "mp3");
        list.addChannel("B", server.url("/b"), "mp3");
        list.addChannel("C", server.url("/c"), "mp3");
        list.channels.get(0).isFavorite = true;
        list.channels.get(2).isFavorite = true;
        launch();
        tap(0);
        waitPlaying("A");
        click(R.id.btnNext);
        waitPlaying("B");
        notificationView().findViewById(R.id.notification_base_previous).performClick();
        waitPlaying("A");
        mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        waitPlaying("B");
        click(R.id.btnPrev);
        waitPlaying("A");
        shadowOf(activity).clickMenuItem(R.id.item_favorites);
        // The favourites filter leaves only A and C in the list.
        assertEquals(2, activity.lvChannels.getAdapter().getCount());
        click(R.id.btnNext);
        waitPlaying("C");
        click(R.id.btnNext);
        waitPlaying("A");
        click(R.id.btnPrev);
        waitPlaying("C");
        // random never repeats the current station, so among two favourites it must pick the other
        click(R.id.btnRandom);
        waitPlaying("A");
        // B was started only twice, by the two moves in the full list, so neither favourites
        // navigation nor random reached it.
        assertEquals(2, count("/b"));
    }

    @Test
    public void aFailingStreamIsRetriedThenTheServiceStopsWithAToast() throws Exception {
        // Neither path has a stream yet, so both get 404 until one is registered.
        RadioList.getInstance().addChannel("Dead", server.url("/dead"), "mp3");
        RadioList.getInstance().addChannel("Late", server.url("/late"), "mp3");
        launch();
        // an untouched install tries as often as Settings shows
        View settings = activity.views[4];
        // The retry count shown in Settings must match its label.
        int shown = ((SeekBar) settings.findViewById(R.id.sbReconnectAttemps)).getProgress();
        assertEquals(app.getString(R.string.reconnect_attemps) + " " + shown,
                ((TextView) settings.findViewById(R.id.tvReconnectAttamps)).getText().toString());
        // a stream that is down at first is retried and plays once it is back
        tap(1);
        waitUntil("first try", () -> count("/late") == 1);
        server.stream("/late", "Artist - Track");
        waitPlaying("Late");
        // Exactly one failed try and one successful retry.
        assertEquals(2, count("/late"));
        tap(0);
        waitUntil("gave up", () -> service == null && visible(R.id.btnPlay));
        // Never served, so /dead sees the first try plus the number of retries shown in Settings
        // before the service gives up.
        assertEquals(1 + shown, count("/dead"));
        assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Stops during a slow connect and during retries, then checks that nothing resumes: no open
     * connections, no service, no notification, no further requests.
     */
    @Test
    public void aStopWhileConnectingOrRetryingHolds() throws Exception {
        server.stream("/slow", "Slow - Song");
        // The 2 s delay keeps the first connection pending, so the stop lands while connecting;
        // the 5 s wait runs past it.
        server.delay("/slow", 2000);
        RadioList.getInstance().addChannel("Slow", server.url("/slow"), "mp3");
        RadioList.getInstance().addChannel("Late", server.url("/late"), "mp3");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        launch();
        tap(0);
        waitUntil("connecting", () -> count("/slow") == 1);
        notificationView().findViewById(R.id.notification_base_collapse).performClick();
        runFor(5000);
        // No connection is left open once the server's delay has passed.
        assertEquals(0, server.open.get());
        assertTrue(service == null && visible(R.id.btnPlay) && !visible(R.id.btnStop));
        assertEquals(0, shadowOf(nm).size());

        tap(1);
        waitUntil("a retry", () -> count("/late") == 2);
        runFor(300);
        // The request count is recorded just before the stop.
        long tries = count("/late");
        notificationView().findViewById(R.id.notification_base_collapse).performClick();
        // Registering the stream after the stop means any later retry would now succeed, so an
        // unchanged count proves retries ended.
        server.stream("/late", "Artist - Track");
        runFor(3000);
        assertEquals(tries, count("/late"));
        assertTrue(service == null && visible(R.id.btnPlay) && !visible(R.id.btnStop));
        assertEquals(0, shadowOf(nm).size());
    }

    /**
     * "StreamTitle='Artist - Track 17';" is 12 + 1 + 17 + 2 = 32 bytes, exactly two blocks, so no
     * zero padding follows the text.
     */
    @Test
    public void theDefaultPlayerChosenInSettingsPlaysThroughMediaPlayerWithIcySongs() throws Exception {
        // a title whose metadata fills its 16-byte blocks to the last byte
        server.stream("/live", "Artist - Track 17");
        server.stream("/other", "Other - Song");
        RadioList.getInstance().addChannel("Local", server.url("/live"), "mp3");
        RadioList.getInstance().addChannel("Other", server.url("/other"), "mp3");
        // Registers an hour-long media entry with no preparation delay so the shadow player
        // accepts this URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url("/live")), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        AtomicReference<ShadowMediaPlayer> player = new AtomicReference<>();
        // Keeps the shadow of the most recently created MediaPlayer.
        ShadowMediaPlayer.setCreateListener((MediaPlayer mp, ShadowMediaPlayer shadow) -> player.set(shadow));
        launch();
        View settings = activity.views[4];
        ((RadioButton) settings.findViewById(R.id.rbDefaultPlayer)).performClick();
        // Choosing the default player hides the equalizer.
        assertEquals(View.GONE, settings.findViewById(R.id.llEqualizer).getVisibility());
        tap(0);
        waitPlaying("Local");
        assertEquals(ShadowMediaPlayer.State.STARTED, player.get().getState());
        assertEquals(DataSource.toDataSource(server.url("/live")), player.get().getDataSource());
        waitUntil("icy song", () -> text(R.id.tvTrackTitle).equals("Artist - Track 17"));
        click(R.id.btnStop);
        waitUntil("stopped", () -> service == null && player.get().getState() == ShadowMediaPlayer.State.END);
        tap(0);
        waitUntil("playing again", () -> player.get().getState() == ShadowMediaPlayer.State.STARTED);
        // Time of the restart, used to wait until 11 s past it below.
        long polled = System.currentTimeMillis();
        // back on BASS, the default player's song poll no longer reaches the screen
        ((RadioButton) settings.findViewById(R.id.rbBASS)).performClick();
        tap(1);
        waitUntil("other song", () -> text(R.id.tvTrackTitle).equals("Other - Song"));
        // Switching to the other player ends the MediaPlayer used before.
        assertEquals(ShadowMediaPlayer.State.END, player.get().getState());
        runFor(polled + 11000 - System.currentTimeMillis());
        // The title must still be the other station's, so no later song update from the old player
        // reached the screen.
        assertEquals("Other - Song", text(R.id.tvTrackTitle));
        click(R.id.btnStop);
        waitUntil("stopped", () -> service == null);
    }

    /**
     * Reuses waitUntil with a pure time condition, so the wait lasts ms; zero or negative ms
     * returns at the first check.
     */
    private void runFor(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        waitUntil(ms + " ms", () -> System.currentTimeMillis() > end);
    }

    private void tap(int pos) {
        shadowOf(activity.lvChannels).performItemClick(pos);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Matching the path followed by a space skips longer paths, so "/a" counts "GET /a HTTP/1.1"
     * but not "GET /ab HTTP/1.1", and matches proxy-style absolute targets as well.
     */
    private long count(String path) {
        return server.requests.stream().filter(r -> r.contains(path + " ")).count();
    }

    /**
     * A station counts as playing only when the stop button shows and the title matches.
     */
    private void waitPlaying(String station) throws Exception {
        waitUntil("playing " + station, () -> visible(R.id.btnStop) && text(R.id.tvStationTitle).equals(station));
    }

    private TextView rowTitle(int pos) {
        return (TextView) activity.channelAdapter.getView(pos, null, activity.lvChannels).findViewById(R.id.tvChannelTitle);
    }

    /**
     * Inflates the service's last foreground notification into a fresh FrameLayout so its views
     * can be read and clicked; needs service to be set.
     */
    private View notificationView() {
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        return n.contentView.apply(app, new FrameLayout(app));
    }

    private String notificationText(int id) {
        return ((TextView) notificationView().findViewById(id)).getText().toString();
    }

    /**
     * An explicit broadcast to the receiver carrying only a key-down event.
     */
    private void mediaKey(int code) {
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, MediaButtonIntentReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
    }
}
