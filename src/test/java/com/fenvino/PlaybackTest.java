package com.fenvino;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvino.data.RadioList;

import org.junit.Test;

public class PlaybackTest extends AppTestBase {
    @Test
    public void tappingAStationPlaysItAndShowsTheSong() throws Exception {
        server.stream("/live", "Artist - Track");
        RadioList.getInstance().addChannel("Local", server.url("/live"), "mp3");
        launch();
        ListView lv = (ListView) activity.findViewById(R.id.lvChannels);
        shadowOf(lv).performItemClick(0);
        waitUntil("playback", () -> activity.findViewById(R.id.btnStop).getVisibility() == View.VISIBLE);
        waitUntil("song", () -> ((TextView) activity.findViewById(R.id.tvTrackTitle)).getText().toString().contains("Track"));
        assertEquals(View.GONE, activity.findViewById(R.id.btnPlay).getVisibility());
    }
}
