/*
 * Drives recording end to end under Robolectric. The first test plays a station fed by the local
 * server and toggles the record button twice, checking the selected state, the recording
 * notification, the file written to AppSetup.RECORDING_DIR and the toast. It then opens that file
 * from the records tab and deletes it there. The second test shows that a record click fails when
 * playback never opened. RECORDING_DIR and the RadioList singleton are shared state, so the first
 * test clears the folder before it seeds it.
 */
package com.fenvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.fenvino.data.RadioList;
import com.fenvino.data.RecordingFile;
import com.fenvino.service.NotificationHelper;
import com.fenvino.views.SongsView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RecordingTest extends AppTestBase {
    /**
     * String.valueOf turns a missing toast into the text "null", so the equals and endsWith checks
     * inside waitUntil conditions never throw before the first toast appears.
     */
    private String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordButtonRecordsThePlayingStreamAndTheRecordsTabListsOpensAndDeletesIt() throws Exception {
        server.stream("/live", "Artist - Track");
        RadioList.getInstance().addChannel("A/B", server.url("/live"), "mp3");
        File dir = new File(AppSetup.RECORDING_DIR);
        dir.mkdirs();
        // RECORDING_DIR is fixed once per run, so earlier tests' recordings may be there
        for (File f : dir.listFiles()) f.delete();
        // A second, empty recording gives the list something to sort against. It is dated one day
        // back (86400000 ms), so the new recording must come first in the records list.
        File old = new File(dir, "old.mp3");
        new FileOutputStream(old).close();
        old.setLastModified(System.currentTimeMillis() - 86400000L);
        launch();
        // Row 0 is the station added above. The stop button becoming visible is the sign that
        // playback started.
        shadowOf((ListView) activity.findViewById(R.id.lvChannels)).performItemClick(0);
        waitUntil("playback", () -> activity.findViewById(R.id.btnStop).getVisibility() == View.VISIBLE);

        final View rec = activity.findViewById(R.id.btnRec);
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        rec.performClick();
        waitUntil("recording", () -> rec.isSelected());
        // The notification must exist while recording and be gone after the second click.
        assertNotNull(shadowOf(nm).getNotification(NotificationHelper.RECORDING_NOTIFICATION_ID));
        // The file name is the station title with '/' turned into '_', then a space and digits.
        // For "A/B" that gives names like "A_B 123.mp3". Exactly one match means one click opened
        // one file.
        File[] files = dir.listFiles((d, name) -> name.matches("A_B \\d+\\.mp3"));
        assertEquals(1, files.length);
        final File file = files[0];
        // Waiting for more than two metadata intervals of bytes ensures stream data, not just an
        // empty file, was written before recording stops.
        waitUntil("stream bytes", () -> file.length() > 2 * LocalServer.METAINT);

        rec.performClick();
        // The toast text is the file name followed by the "recorded" string. Both ends are
        // checked.
        waitUntil("recorded toast", () -> toast().endsWith(app.getString(R.string.recorded)));
        assertTrue(toast().contains(file.getName()));
        assertFalse(rec.isSelected());
        assertNull(shadowOf(nm).getNotification(NotificationHelper.RECORDING_NOTIFICATION_ID));

        activity.findViewById(R.id.btnRecords).performClick();
        // views[2] is the SongsView that the records button switches to.
        final ListView lv = ((SongsView) activity.views[2]).lvItems;
        // The list must hold the new file and old.mp3, newest first.
        waitUntil("records listed", () -> lv.getAdapter().getCount() == 2);
        assertEquals(file.getName(), ((RecordingFile) lv.getAdapter().getItem(0)).filename);
        assertEquals("old.mp3", ((RecordingFile) lv.getAdapter().getItem(1)).filename);

        shadowOf(lv).performItemClick(0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("audio/*", view.getType());
        assertEquals(file.getCanonicalPath(), new File(view.getData().getPath()).getCanonicalPath());

        // A long press opens a dialog in which item 0 deletes. Both the file on disk and the list
        // entry must go.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitUntil("deleted", () -> !file.exists() && lv.getAdapter().getCount() == 1);
        assertEquals("old.mp3", ((RecordingFile) lv.getAdapter().getItem(0)).filename);
    }

    @Test
    public void recordingAStreamThatCannotBeOpenedFails() throws Exception {
        // With zero connection attempts stored, playing the "/gone" path ends in the network_error
        // toast, so nothing is open when record is pressed.
        app.getSharedPreferences("AnimeRadio", Context.MODE_PRIVATE).edit().putInt(AppSetup.PREF_CONNECTIONS_ATTEMPTS, 0).commit();
        RadioList.getInstance().addChannel("Gone", server.url("/gone"), "mp3");
        launch();
        shadowOf((ListView) activity.findViewById(R.id.lvChannels)).performItemClick(0);
        waitUntil("playback given up", () -> app.getString(R.string.network_error).equals(toast()));
        View rec = activity.findViewById(R.id.btnRec);
        rec.performClick();
        // The failure shows as the recording_failed toast, and the button is left unselected.
        waitUntil("failed toast", () -> app.getString(R.string.recording_failed).equals(toast()));
        assertFalse(rec.isSelected());
    }
}
