/*
 * Covers the station list and the song history through the real activity. It tests favourites and
 * the favourites filter, custom streams added from dialogs and playlist files or URLs, the
 * playlist parser's rules, and the song context menu. Small helpers read rows through the adapters
 * and drive dialogs and the toolbar menu, followed by pump. restart tears the activity down and
 * resets the RadioList singleton, so any state that survives must have been reloaded from storage.
 */
package com.fenvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fenvino.data.RadioChannel;
import com.fenvino.data.RadioList;
import com.fenvino.playlist.PlaylistParser;
import com.fenvino.views.SongsView;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

public class StationsTest extends AppTestBase {
    private ListView stations() { return activity.lvChannels; }

    private ListView songs() { return ((SongsView) activity.views[1]).lvItems; }

    /**
     * A fresh row view is built from the adapter with no recycled view, so assertions see the
     * adapter's current state even where nothing is laid out on screen.
     */
    private View row(ListView lv, int pos) { return lv.getAdapter().getView(pos, null, lv); }

    private int count(ListView lv) { return lv.getAdapter().getCount(); }

    private String title(int pos) { return ((RadioChannel) stations().getAdapter().getItem(pos)).title; }

    private String song(int pos) { return ((TextView) row(songs(), pos).findViewById(R.id.tvListTrackTitle)).getText().toString(); }

    private AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    private Menu menu() { return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu(); }

    private void menu(int id) {
        menu().performIdentifierAction(id, 0);
        pump();
    }

    /**
     * Drawables are compared by the resource id they were created from. Filled and outline hearts
     * are told apart that way.
     */
    private int heartIcon() { return shadowOf(menu().findItem(R.id.item_favorites).getIcon()).getCreatedFromResId(); }

    private int rowHeart(ListView lv, int pos, int id) { return shadowOf(((ImageView) row(lv, pos).findViewById(id)).getDrawable()).getCreatedFromResId(); }

    /**
     * Calls the long-click listener directly with a null view, then picks an entry in the
     * resulting dialog. The tests use entry 0 to toggle favourite, 2 to edit and 3 to delete.
     */
    private void longPress(int pos, int item) {
        stations().getOnItemLongClickListener().onItemLongClick(stations(), null, pos, pos);
        shadowOf(dialog()).clickOnItem(item);
        pump();
    }

    private EditText field(Dialog d, int id) { return (EditText) d.findViewById(id); }

    /**
     * Fills whatever add or edit dialog is showing and presses OK. The caller must open that
     * dialog first.
     */
    private void fillAndAdd(String name, String url, boolean aac) {
        AlertDialog d = dialog();
        field(d, R.id.etDisplayName).setText(name);
        field(d, R.id.etStreamUrl).setText(url);
        ((RadioButton) d.findViewById(aac ? R.id.rgAac : R.id.rgMp3)).setChecked(true);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
    }

    private void restart() throws Exception {
        controller.pause().stop().destroy();
        // Without this reset, the list held by the singleton would carry over and hide whether the
        // data was saved.
        resetSingleton(RadioList.class);
        launch();
    }

    /** A VIEW intent for uri, sent where the manifest's filters resolve it. */
    private Intent view(Uri uri) {
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        ResolveInfo r = app.getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
        // The uri is the failure message. The assertion fails unless the manifest's filters route
        // the uri to RadioActivity.
        assertEquals(uri.toString(), RadioActivity.class.getName(), r == null ? null : r.activityInfo.name);
        // The class is set explicitly so that the intent reaches the activity that resolved it.
        return i.setClassName(app, r.activityInfo.name);
    }

    @Test
    public void favouritesFromHeartAndMenuFilterStationsAndSongsAndSurviveRestart() throws Exception {
        RadioList.getInstance().addSong("Alpha", "One", "10:00", "St");
        RadioList.getInstance().addSong("Beta", "Two", "10:01", "St");
        launch();
        waitUntil("songs", () -> count(songs()) == 2);
        int all = count(stations());
        // Rows 0 and 3 are the ones that end up favourite below.
        String a = title(0), d = title(3);
        row(stations(), 0).findViewById(R.id.btnChannelFavorite).performClick();
        // Row 1 is toggled twice, so it ends not favourite, which the outline heart confirms.
        row(stations(), 1).findViewById(R.id.btnChannelFavorite).performClick();
        row(stations(), 1).findViewById(R.id.btnChannelFavorite).performClick();
        assertEquals(R.drawable.ic_action_action_favorite, rowHeart(stations(), 0, R.id.ivChannelFavorite));
        assertEquals(R.drawable.ic_action_action_favorite_outline, rowHeart(stations(), 1, R.id.ivChannelFavorite));
        // Two long presses on row 2 cancel out, and one on row 3 marks it. Exactly rows 0 and 3
        // stay favourite.
        longPress(2, 0);
        longPress(2, 0);
        longPress(3, 0);
        // Song row 1 is "Alpha - One", because the list shows the latest time first.
        row(songs(), 1).findViewById(R.id.btnToggleFavorite).performClick();
        assertEquals(R.drawable.ic_action_action_favorite, rowHeart(songs(), 1, R.id.ivFavorite));
        // The toolbar heart stays outline because marking items does not switch the filter on.
        assertEquals(R.drawable.ic_action_action_favorite_outline, heartIcon());

        // Run 0 checks the live state. Run 1 repeats the same checks after restart, proving
        // favourites were saved.
        for (int run = 0; run < 2; run++) {
            if (run == 1) restart();
            // The menu item toggles the filter. The first call shows only favourites, and the
            // second call shows everything again.
            menu(R.id.item_favorites);
            assertEquals(R.drawable.ic_action_action_favorite, heartIcon());
            assertEquals(2, count(stations()));
            assertEquals(a, title(0));
            assertEquals(d, title(1));
            waitUntil("favourite songs", () -> count(songs()) == 1);
            assertEquals("Alpha - One", song(0));
            menu(R.id.item_favorites);
            assertEquals(R.drawable.ic_action_action_favorite_outline, heartIcon());
            assertEquals(all, count(stations()));
            waitUntil("all songs", () -> count(songs()) == 2);
            // With the filter off, both songs are back and the 10:01 song is on top.
            assertEquals("10:01", ((TextView) row(songs(), 0).findViewById(R.id.tvTime)).getText().toString());
        }
    }

    @Test
    public void customStreamsAreAddedEditedDeletedAndKept() throws Exception {
        launch();
        int all = count(stations());
        menu(R.id.item_add);
        fillAndAdd("Mine", server.url("/mine"), true);
        // A new custom stream is listed first.
        assertEquals("Mine", title(0));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Mine"));
        menu(R.id.item_add);
        // A blank name and then a blank URL are each refused. Only "Mine" was added, as the count
        // shows.
        fillAndAdd(" ", server.url("/x"), false);
        menu(R.id.item_add);
        fillAndAdd("No url", "  ", false);
        assertEquals(all + 1, count(stations()));

        restart();
        assertEquals(all + 1, count(stations()));
        assertEquals("Mine", title(0));
        longPress(0, 2);
        // The edit dialog comes back filled with the saved name and the AAC choice.
        assertEquals("Mine", field(dialog(), R.id.etDisplayName).getText().toString());
        assertTrue(((RadioButton) dialog().findViewById(R.id.rgAac)).isChecked());
        fillAndAdd("Mine 2", server.url("/mine2"), false);
        assertEquals("Mine 2", title(0));
        assertEquals(server.url("/mine2"), ((RadioChannel) stations().getAdapter().getItem(0)).stream);
        // Editing replaces the entry in place, so the count does not grow.
        assertEquals(all + 1, count(stations()));

        // Entry 3 deletes the stream. The deletion must still hold after restart.
        longPress(0, 3);
        assertEquals(all, count(stations()));
        assertFalse(title(0).startsWith("Mine"));
        restart();
        assertEquals(all, count(stations()));
    }

    @Test
    public void playlistsOfferOneAddDialogPerStream() throws Exception {
        // Dotted file names, dotted folders and both web schemes must all resolve to the activity.
        for (String path : new String[]{"file:///sdcard/Download/coast.radio.m3u", "file:///sdcard/My.Lists/harbour.pls",
                "http://host/v1.2/list.m3u", "https://host/list.pls"}) view(Uri.parse(path));
        File m3u = new File(app.getCacheDir(), "My.Lists/coast.radio.m3u");
        m3u.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(m3u)) {
            w.write("#EXTM3U\n#EXTINF:-1,First\n" + server.url("/a") + "\n#EXTINF:-1,Second\n" + server.url("/b")
                    + "\n#EXTINF:-1,Third\n" + server.url("/c") + "\n");
        }
        // Each stream in the opened playlist gets its own add dialog, filled from its #EXTINF
        // title and URL.
        launch(view(Uri.fromFile(m3u)));
        int all = count(stations());
        assertEquals("First", field(dialog(), R.id.etDisplayName).getText().toString());
        assertEquals(server.url("/a"), field(dialog(), R.id.etStreamUrl).getText().toString());
        // Accepting one dialog brings up the next.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        assertEquals("Second", field(dialog(), R.id.etDisplayName).getText().toString());
        // Cancelling skips "Second" but still goes on to "Third".
        dialog().cancel();
        pump();
        // Exactly one add dialog may be showing, so dialogs appear one at a time and are not
        // stacked.
        int thirds = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.etDisplayName) != null) thirds++;
        }
        assertEquals(1, thirds);
        assertEquals("Third", field(dialog(), R.id.etDisplayName).getText().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        // "First" and "Third" were added and "Second" was not. Custom entries stay in the order
        // they were added, at the top.
        assertEquals(all + 2, count(stations()));
        assertEquals("First", title(0));
        assertEquals("Third", title(1));

        // A remote .pls is served with its playlist content type. Its "Pls One" entry then lands
        // after the two earlier custom streams.
        server.file("/v1.2/list.pls", "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + server.url("/p") + "\nTitle1=Pls One\nLength1=-1\n");
        controller.pause().stop().destroy();
        launch(view(Uri.parse(server.url("/v1.2/list.pls"))));
        // Fetching the remote playlist is not instant, so the test waits for the filled dialog.
        waitUntil("pls dialog", () -> dialog().isShowing() && dialog().findViewById(R.id.etDisplayName) != null
                && "Pls One".equals(field(dialog(), R.id.etDisplayName).getText().toString()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        assertEquals("Pls One", title(2));

        controller.pause().stop().destroy();
        launch(view(Uri.parse(server.url("/missing.m3u"))));
        // The request for the missing file must have been made. The pumps then give any late
        // response time to show a dialog, and none may appear.
        waitUntil("404 request", () -> server.requests.toString().contains("/missing.m3u"));
        for (int i = 0; i < 10; i++) pump();
        assertFalse(dialog().isShowing());
        // The count is unchanged from the earlier additions.
        assertEquals(all + 3, count(stations()));
    }

    @Test
    public void playlistParsingRules() {
        // In plain lists, lines that are not URLs are dropped and entries get an empty title.
        ArrayList<RadioChannel> plain = PlaylistParser.getRadioChannels("http://h/1\nnot a stream\nhttp://h/2");
        assertEquals(2, plain.size());
        assertEquals("http://h/2", plain.get(1).stream);
        assertEquals("", plain.get(1).title);
        // An #EXTINF title is everything after the first comma, so "Artist, Name" keeps its comma.
        // A URL with no #EXTINF before it gets an empty title.
        ArrayList<RadioChannel> m3u = PlaylistParser.getRadioChannels("#EXTM3U\n#EXTINF:-1,Artist, Name\nhttp://h/1\nhttp://h/2");
        assertEquals("Artist, Name", m3u.get(0).title);
        assertEquals("", m3u.get(1).title);
        // In .pls input, TitleN pairs with FileN by number, and keys match regardless of case.
        // Values are trimmed. Title0 with no File0 and the non-URL File3 are dropped, leaving 2
        // entries, the first untitled.
        ArrayList<RadioChannel> pls = PlaylistParser.getRadioChannels("[playlist]\nTitle0=Orphan\nFile1=http://h/1\nfile2= http://h/2 \nTitle2=Two\nFile3=local.mp3");
        assertEquals(2, pls.size());
        assertEquals("", pls.get(0).title);
        assertEquals("http://h/2", pls.get(1).stream);
        assertEquals("Two", pls.get(1).title);
        assertEquals(0, PlaylistParser.getRadioChannels("").size());
        // Windows line endings must not leak into the URL or the title.
        ArrayList<RadioChannel> crlf = PlaylistParser.getRadioChannels("#EXTM3U\r\n#EXTINF:-1,Dos\r\nhttp://h/1\r\n");
        assertEquals("http://h/1", crlf.get(0).stream);
        assertEquals("Dos", crlf.get(0).title);
    }

    @Test
    public void songHistoryListsPlayedSongsAndItsMenuSearchesCopiesShares() throws Exception {
        // Each new title the server sends adds a history row. A new title from the same artist
        // counts as a new song.
        server.stream("/s", "Alpha - One");
        RadioList.getInstance().addChannel("Local", server.url("/s"), "mp3");
        launch();
        shadowOf(stations()).performItemClick(0);
        waitUntil("first song", () -> count(songs()) == 1);
        server.stream("/s", "Alpha - Uno");
        waitUntil("same artist's next song", () -> count(songs()) == 2);
        server.stream("/s", "Beta$ - Two");
        waitUntil("third song", () -> count(songs()) == 3);
        // Tapping the playing station stops it, and tapping again restarts it on the same title.
        // Idling for 200 ms lets any duplicate row appear, and none may.
        shadowOf(stations()).performItemClick(0);
        waitUntil("stopped", () -> activity.findViewById(R.id.btnPlay).getVisibility() == View.VISIBLE);
        shadowOf(stations()).performItemClick(0);
        waitUntil("same song again", () -> ((TextView) activity.findViewById(R.id.tvTrackTitle)).getText().toString().contains("Two"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(3, count(songs()));
        // The newest song is listed first.
        assertEquals("Beta$ - Two", song(0));
        assertEquals("Alpha - Uno", song(1));
        assertEquals("Alpha - One", song(2));
        row(songs(), 0).findViewById(R.id.btnToggleFavorite).performClick();
        assertEquals(R.drawable.ic_action_action_favorite, rowHeart(songs(), 0, R.id.ivFavorite));

        // songMenu(0) searches the web for the song's full text.
        Intent web = songMenu(0);
        assertEquals(Intent.ACTION_WEB_SEARCH, web.getAction());
        assertEquals("Beta$ - Two", web.getStringExtra(SearchManager.QUERY));
        // Entry 2 copies the song to the clipboard.
        songMenu(2);
        assertEquals("Beta$ - Two", ((ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getText().toString());
        // Entry 3 wraps a text intent carrying the song in a chooser.
        Intent share = songMenu(3);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("Beta$ - Two"));

        // YouTube and a browser as installed apps; unresolvable intents then throw as on a device
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName yt = new ComponentName("com.google.android.youtube", "com.google.android.youtube.Search");
        pm.addActivityIfNotPresent(yt);
        pm.addIntentFilterForActivity(yt, filter(Intent.ACTION_SEARCH, null));
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        pm.addActivityIfNotPresent(browser);
        pm.addIntentFilterForActivity(browser, filter(Intent.ACTION_VIEW, "http"));
        shadowOf(app).checkActivities(true);
        // With the app installed, entry 1 sends ACTION_SEARCH straight to its package.
        Intent youtube = songMenu(1);
        assertEquals(Intent.ACTION_SEARCH, youtube.getAction());
        assertEquals("com.google.android.youtube", youtube.getPackage());
        assertEquals("Beta$ - Two", youtube.getStringExtra(SearchManager.QUERY));
        pm.removePackage("com.google.android.youtube");
        Intent site = songMenu(1);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        // Without the app, entry 1 falls back to a web results URL. "Beta$ - Two" is encoded there
        // as "Beta%24%20-%20Two".
        assertEquals("http://www.youtube.com/results?lclk=video&search_query=Beta%24%20-%20Two", site.getDataString());
    }

    private static IntentFilter filter(String action, String scheme) {
        IntentFilter f = new IntentFilter(action);
        // Implicit startActivity only matches filters that carry CATEGORY_DEFAULT, so both
        // registered filters need it.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) f.addDataScheme(scheme);
        return f;
    }

    private Intent songMenu(int item) {
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        shadowOf(songs()).performItemClick(0);
        shadowOf(dialog()).clickOnItem(item);
        pump();
        Intent i = shadowOf(activity).getNextStartedActivity();
        // A menu entry may start at most one activity. The clipboard entry starts none and returns
        // null.
        assertNull(shadowOf(activity).getNextStartedActivity());
        return i;
    }
}
