/*
 * Robolectric tests of the main screen's toolbar menu and side features: sleep timer, sharing,
 * rating, exit, ad banners and interstitials, donation and the volume slider. They drive the
 * activity, app, service and LocalServer inherited from AppTestBase. Started activities are read
 * from a shadow queue that has to be drained before each check, and dialogs are reached through
 * the latest shown AlertDialog. Live playback uses LocalServer streams, which send an endless
 * body.
 */
package com.fenvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.fenvino.ads.CustomAds;
import com.fenvino.data.RadioList;
import com.fenvino.service.RadioService;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends AppTestBase {
    private ListView channels() {
        return (ListView) activity.findViewById(R.id.lvChannels);
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Each call consumes one intent from the shadow's queue and returns null once it is empty, so
     * the tests drain it with an empty while loop before checking a fresh start.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Sharing goes through a chooser; this asserts the wrapper and returns the inner intent that
     * carries the text.
     */
    private Intent shared() {
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Adds an endless stream as a channel before launch, taps position 0 and returns only when the
     * stop button shows.
     */
    private void playLocal() throws Exception {
        server.stream("/live", "A - B");
        RadioList.getInstance().addChannel("Local", server.url("/live"), "mp3");
        launch();
        shadowOf(channels()).performItemClick(0);
        waitUntil("playback", () -> activity.findViewById(R.id.btnStop).getVisibility() == View.VISIBLE);
    }

    /**
     * Walks the sleep timer: set 45 minutes, cancel it, ignore a stale "off", then fire a
     * 15-minute alarm until the app shuts down playback and recording.
     */
    @Test
    public void sleepTimerSetsTheAlarmWhoseOffIntentStopsRecordingAndPlaybackAndCanBeCancelled() throws Exception {
        playLocal();
        final View rec = activity.findViewById(R.id.btnRec);
        rec.performClick();
        waitUntil("recording", () -> rec.isSelected());

        shadowOf(activity).clickMenuItem(R.id.item_sleep);
        // Seven choices; item 3 must schedule 45 minutes and item 0 15 minutes, each within 5 s of
        // now.
        assertEquals(7, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(System.currentTimeMillis() + 45 * 60000L, alarm.triggerAtTime, 5000);
        assertEquals(app.getString(R.string.set_timer) + " 45 " + app.getString(R.string.minutes), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.item_sleep);
        // The negative button of the reopened dialog cancels the pending alarm rather than picking
        // a time.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        pump();
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(app.getString(R.string.cancel_timer), ShadowToast.getTextOfLatestToast());

        // An "off" message stamped 2 s in the past must be ignored: the activity stays, and both
        // service and recording keep running.
        launch(new Intent(app, RadioActivity.class).putExtra("message", "off").putExtra("time", System.currentTimeMillis() - 2000));
        assertFalse(activity.isFinishing());
        assertTrue(service != null && rec.isSelected());

        shadowOf(activity).clickMenuItem(R.id.item_sleep);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        alarm = alarms.peekNextScheduledAlarm();
        assertEquals(System.currentTimeMillis() + 15 * 60000L, alarm.triggerAtTime, 5000);
        // the app honours "off" only within a second of the alarm: a loaded host may need another alarm
        for (int i = 0; i < 3 && (i == 0 || !activity.isFinishing()); i++) {
            // The first pass always runs and at most two more follow while the activity is still
            // open; each fires the alarm's PendingIntent, checks that the resulting "off" intent
            // is stamped within 1 s of now, and relaunches with it.
            alarm.operation.send();
            pump();
            Intent off = shadowOf(app).getNextStartedActivity();
            assertEquals("off", off.getStringExtra("message"));
            assertEquals(System.currentTimeMillis(), off.getLongExtra("time", 0), 1000);
            launch(off);
        }
        assertTrue(activity.isFinishing());
        // Finishing alone is not enough; the service must go away and the record button must
        // clear.
        waitUntil("recording and playback stopped", () -> service == null && !rec.isSelected());
    }

    @Test
    public void menuLinksShareRateWhatsNewAndExit() throws Exception {
        // The name holds a dollar sign and a backslash, which are special in regex replacements;
        // String.replace is literal, so the expected text keeps them as typed.
        String name = "Hits for $1 \\ Local";
        RadioList.getInstance().addChannel(name, server.url("/live"), "mp3");
        launch();
        // Support and promo items stay hidden on this setup.
        assertFalse(menu().findItem(R.id.item_vk_support).isVisible());
        assertFalse(menu().findItem(R.id.item_fb_support).isVisible());
        assertFalse(menu().findItem(R.id.item_promo).isVisible());
        while (started() != null) ;

        shadowOf(activity).clickMenuItem(R.id.item_share);
        assertEquals(app.getString(R.string.share_app_text).replace("@link@", AppSetup.APP_FULL_URL), shared().getStringExtra(Intent.EXTRA_TEXT));
        ListView lv = channels();
        // A long press on row 0 opens the station dialog, whose item 1 shares that station.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(app.getString(R.string.share_station_text).replace("@station@", name).replace("@link@", AppSetup.APP_FULL_URL),
                shared().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.item_rate);
        Intent rate = started();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(AppSetup.APP_URL, rate.getDataString());
        shadowOf(activity).clickMenuItem(R.id.item_more_apps);
        assertEquals(Intent.ACTION_VIEW, started().getAction());

        // Kept to prove that "What's new" opens a new dialog rather than leaving an older one on
        // top.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(activity).clickMenuItem(R.id.item_whats_new);
        assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.new_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Exit must finish the activity and start two service commands in this order: stop
        // recording, then stop playback.
        shadowOf(activity).clickMenuItem(R.id.item_exit);
        assertTrue(activity.isFinishing());
        assertEquals(RadioService.ACTION_STOP_RECORDING, shadowOf(app).getNextStartedService().getAction());
        assertEquals(RadioService.ACTION_STOP_PLAYBACK, shadowOf(app).getNextStartedService().getAction());
    }

    /** Counts the interstitials the app shows. */
    @Implements(InterstitialAd.class)
    public static class ShadowInterstitialAd {
        /**
         * Static, so each test that uses it resets it first.
         */
        static int shown;

        /**
         * Replaces showing the ad with counting, so no real interstitial appears.
         */
        @Implementation
        protected void show() {
            shown++;
        }
    }

    /**
     * Clicks alternate rows 1 and 0 for stations 2 to 6 (i = 1..5). Expected shown is 0 for i < 4
     * and 1 for i = 4 and 5, so the fifth station shows one interstitial and the sixth adds none.
     */
    @Test
    @Config(shadows = ShadowInterstitialAd.class)
    public void otherLanguagesGetTheAdMobBannerAndTheFifthStationShowsTheInterstitial() throws Exception {
        ShadowInterstitialAd.shown = 0;
        server.stream("/b", "C - D");
        playLocal();
        RadioList.getInstance().addChannel("Other", server.url("/b"), "mp3");
        waitUntil("admob banner", () -> activity.findViewById(R.id.admobBanner).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.ivAdView).getVisibility());
        while (started() != null) ;
        for (int i = 1; i < 6; i++) {
            // i % 2 gives 1, 0, 1, 0, 1, so the sixth station is row 1, "Other".
            shadowOf(channels()).performItemClick(i % 2);
            pump();
            assertEquals("station " + (i + 1), i < 4 ? 0 : 1, ShadowInterstitialAd.shown);
        }
        waitUntil("sixth station", () -> activity.findViewById(R.id.btnStop).getVisibility() == View.VISIBLE
                && activity.tvStationTitle.getText().toString().equals("Other"));
        // Showing the interstitial must not start any activity.
        assertNull(started());
    }

    /**
     * The "ru" qualifier selects the custom banner; clicking it opens a view intent whose host is
     * ads.example.
     */
    @Test
    @Config(qualifiers = "ru")
    public void targetLanguageGetsTheCustomBannerWhichOpensItsUrl() throws Exception {
        launch();
        waitUntil("custom banner", () -> activity.findViewById(R.id.ivAdView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.admobBanner).getVisibility());
        while (started() != null) ;
        activity.findViewById(R.id.ivAdView).performClick();
        Intent open = started();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("ads.example", open.getData().getHost());
        // closing the screen ends the rotation
        Field index = CustomAds.class.getDeclaredField("bannerIndex");
        index.setAccessible(true);
        // Reads the private static rotation index by reflection, then advances the main looper one
        // second at a time for 30 s after destroy and requires it to stay unchanged.
        Object shown = index.get(null);
        controller.pause().stop().destroy();
        for (int second = 0; second < 30; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(shown, index.get(null));
        }
    }

    /**
     * After the donate item is tapped and the looper is pumped 20 times, the rebuilt menu still
     * offers donation, the banner stays visible and no thank-you toast appears.
     */
    @Test
    public void donatingWithoutBillingKeepsTheAppUnpaidWithAds() throws Exception {
        launch();
        waitUntil("admob banner", () -> activity.findViewById(R.id.admobBanner).getVisibility() == View.VISIBLE);
        assertTrue(menu().findItem(R.id.item_donate_ad).isVisible());
        shadowOf(activity).clickMenuItem(R.id.item_donate_ad);
        // Several pumps give any asynchronous billing callback time to arrive before the menu is
        // rebuilt.
        for (int i = 0; i < 20; i++) pump();
        activity.invalidateOptionsMenu();
        pump();
        assertTrue(menu().findItem(R.id.item_donate_ad).isVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.admobBanner).getVisibility());
        assertFalse(app.getString(R.string.thank_you).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Checks both directions: the slider sets the music stream volume, and a volume-changed
     * broadcast moves the slider.
     */
    @Test
    public void volumeSliderAndMusicVolumeFollowEachOther() throws Exception {
        launch();
        // views[4] is the settings page that holds the slider.
        SeekBar sb = (SeekBar) activity.views[4].findViewById(R.id.sbVolume);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        sb.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        pump();
        assertEquals(7, sb.getProgress());
    }
}
