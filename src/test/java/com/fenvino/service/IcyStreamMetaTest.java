/*
 * Checks IcyStreamMeta against the local server. A title without an artist separator yields an
 * empty artist. A stream whose path is in server.plain makes refreshMeta report an error, and the
 * test waits until the server has no connection left open.
 */
package com.fenvino.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvino.AppTestBase;

import java.net.URL;

import org.junit.Test;

public class IcyStreamMetaTest extends AppTestBase {
    @Test
    public void aTitleWithoutHyphenHasNoArtistAndAStreamWithoutMetadataIsLetGo() throws Exception {
        server.stream("/solo", "Solo");
        IcyStreamMeta meta = new IcyStreamMeta(new URL(server.url("/solo")));
        // "Solo" has no artist part, so the whole text becomes the title.
        assertEquals("", meta.getArtist());
        assertEquals("Solo", meta.getTitle());

        server.stream("/plain", "Solo");
        server.plain.add("/plain");
        meta.setStreamUrl(new URL(server.url("/plain")));
        meta.refreshMeta();
        assertTrue(meta.isError());
        // server.open dropping to zero shows the failed read closed its connection.
        waitUntil("the stream let go", () -> server.open.get() == 0);
    }
}
