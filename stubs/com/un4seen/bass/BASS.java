// Stand-in for the BASS native audio engine (un4seen): no device, no decoding, no sound. URL streams are
// downloaded over HTTP with ICY metadata (headers, StreamTitle blocks, end of stream reach tags and syncs).
package com.un4seen.bass;

import java.io.DataInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class BASS {
    public static final int BASS_CONFIG_NET_PLAYLIST = 1, BASS_CONFIG_NET_PREBUF = 2, BASS_CONFIG_NET_AGENT = 3,
            BASS_CONFIG_NET_PROXY = 4;
    public static final int BASS_FILEPOS_BUFFER = 1, BASS_FILEPOS_END = 2, BASS_FILEPOS_CONNECTED = 3;
    public static final int BASS_SYNC_META = 1, BASS_SYNC_OGG_CHANGE = 2, BASS_SYNC_END = 3;
    public static final int BASS_TAG_HTTP = 1, BASS_TAG_META = 2, BASS_TAG_OGG = 3;
    public static final int BASS_FX_DX8_PARAMEQ = 1;
    public static final int BASS_SAMPLE_LOOP = 1, BASS_MUSIC_RAMP = 2, BASS_STREAM_BLOCK = 4, BASS_STREAM_STATUS = 8,
            BASS_STREAM_AUTOFREE = 16;
    private static final int ERROR_FILEOPEN = 1, ERROR_HANDLE = 2, ERROR_FILEFORM = 3;
    private static final int TIMEOUT_MS = 5000;

    public static class BASS_CHANNELINFO {
        public int freq;
        public int ctype;
    }

    public static class BASS_DX8_PARAMEQ {
        public float fCenter;
        public float fBandwidth;
        public float fGain;
    }

    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    public interface DOWNLOADPROC {
        void DOWNLOADPROC(ByteBuffer buffer, int length, Object user);
    }

    private static final AtomicInteger nextHandle = new AtomicInteger(1);
    private static final Map<Integer, Stream> streams = new ConcurrentHashMap<Integer, Stream>();
    private static final Map<Integer, BASS_DX8_PARAMEQ> effects = new ConcurrentHashMap<Integer, BASS_DX8_PARAMEQ>();
    private static volatile int errorCode;
    private static volatile String proxy = "", agent;

    private static final class Sync {
        final int handle, type;
        final SYNCPROC proc;
        final Object user;

        Sync(int handle, int type, SYNCPROC proc, Object user) {
            this.handle = handle;
            this.type = type;
            this.proc = proc;
            this.user = user;
        }
    }

    private static final class Stream implements Runnable {
        final int handle = nextHandle.getAndIncrement();
        final List<Sync> syncs = new CopyOnWriteArrayList<Sync>();
        final List<Integer> effects = new CopyOnWriteArrayList<Integer>();
        HttpURLConnection conn;
        DataInputStream in;
        String[] httpTags;
        int ctype, metaInt, left, flags;
        volatile long bytes;
        volatile boolean connected, played, closed;
        volatile String meta;
        private final byte[] buf = new byte[8192];

        boolean pump() throws Exception {
            if (metaInt > 0 && left == 0) {
                int n = in.read();
                if (n < 0) return false;
                left = metaInt;
                if (n > 0) {
                    byte[] m = new byte[n * 16];
                    in.readFully(m);
                    String text = new String(m, "UTF-8");
                    meta = text.indexOf(0) < 0 ? text : text.substring(0, text.indexOf(0));
                    fire(BASS_SYNC_META);
                }
                return true;
            }
            int n = in.read(buf, 0, metaInt > 0 ? Math.min(left, buf.length) : buf.length);
            if (n < 0) return false;
            bytes += n;
            if (metaInt > 0) left -= n;
            return true;
        }

        void fire(int type) {
            for (Sync s : syncs)
                if (s.type == type && !closed) s.proc.SYNCPROC(s.handle, handle, 0, s.user);
        }

        @Override
        public void run() {
            try {
                while (!closed && pump()) ;
            } catch (Exception ignored) {
            }
            connected = false;
            conn.disconnect();
            synchronized (this) {
                while (!played && !closed) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            fire(BASS_SYNC_END);
            if ((flags & BASS_STREAM_AUTOFREE) != 0) free(handle);
        }
    }

    private static int error(int code) {
        errorCode = code;
        return 0;
    }

    public static int BASS_ErrorGetCode() {
        return errorCode;
    }

    public static boolean BASS_SetConfig(int option, int value) {
        return true;
    }

    public static boolean BASS_SetConfigPtr(int option, Object value) {
        if (option == BASS_CONFIG_NET_PROXY) proxy = (String) value;
        else if (option == BASS_CONFIG_NET_AGENT) agent = (String) value;
        return true;
    }

    public static boolean BASS_Init(int device, int freq, int flags) {
        return true;
    }

    public static boolean BASS_Free() {
        for (Integer handle : streams.keySet()) free(handle);
        return true;
    }

    public static int BASS_PluginLoad(String file, int flags) {
        return nextHandle.getAndIncrement();
    }

    public static boolean BASS_PluginFree(int handle) {
        return true;
    }

    public static int BASS_StreamCreateURL(String url, int offset, int flags, DOWNLOADPROC proc, Object user) {
        Stream s = new Stream();
        try {
            String p = proxy;
            Proxy via = Proxy.NO_PROXY;
            if (p != null && p.length() > 0) {
                int colon = p.lastIndexOf(':');
                via = new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress(p.substring(0, colon), Integer.parseInt(p.substring(colon + 1))));
            }
            s.conn = (HttpURLConnection) new URL(url).openConnection(via);
            s.conn.setConnectTimeout(TIMEOUT_MS);
            s.conn.setReadTimeout(TIMEOUT_MS);
            s.conn.setRequestProperty("Icy-MetaData", "1");
            if (agent != null) s.conn.setRequestProperty("User-Agent", agent);
            if (s.conn.getResponseCode() / 100 != 2) {
                s.conn.disconnect();
                return error(ERROR_FILEOPEN);
            }
            List<String> tags = new ArrayList<String>();
            for (int i = 0; s.conn.getHeaderField(i) != null; i++)
                if (s.conn.getHeaderFieldKey(i) != null)
                    tags.add(s.conn.getHeaderFieldKey(i) + ": " + s.conn.getHeaderField(i));
            s.httpTags = tags.toArray(new String[tags.size()]);
            String type = String.valueOf(s.conn.getContentType()).toLowerCase(Locale.US);
            s.ctype = type.contains("ogg") ? 0x10002 : type.contains("aac") ? 0x10b00 : type.contains("mpeg") ? 0x10005 : 0;
            String metaInt = s.conn.getHeaderField("icy-metaint");
            s.metaInt = s.left = metaInt == null ? 0 : Integer.parseInt(metaInt.trim());
            s.flags = flags;
            s.in = new DataInputStream(s.conn.getInputStream());
            s.connected = true;
            if (proc != null && (flags & BASS_STREAM_STATUS) != 0) {
                StringBuilder status = new StringBuilder();
                for (String tag : s.httpTags) status.append(tag).append('\u0000');
                proc.DOWNLOADPROC(ByteBuffer.wrap(status.toString().getBytes("UTF-8")), 0, user);
            }
            while (s.bytes == 0)
                if (!s.pump()) throw new java.io.EOFException();
        } catch (Exception e) {
            if (s.conn != null) s.conn.disconnect();
            return error(ERROR_FILEOPEN);
        }
        streams.put(s.handle, s);
        Thread reader = new Thread(s, "BASS stream " + s.handle);
        reader.setDaemon(true);
        reader.start();
        return s.handle;
    }

    public static int BASS_StreamCreateFile(String file, long offset, long length, int flags) {
        File f = new File(file);
        if (!f.isFile()) return error(ERROR_FILEOPEN);
        Stream s = new Stream();
        s.bytes = f.length();
        s.flags = flags;
        streams.put(s.handle, s);
        return s.handle;
    }

    public static int BASS_MusicLoad(String file, long offset, int length, int flags, int freq) {
        return error(ERROR_FILEFORM);
    }

    public static boolean BASS_StreamFree(int handle) {
        return free(handle);
    }

    public static boolean BASS_MusicFree(int handle) {
        return free(handle);
    }

    private static boolean free(int handle) {
        Stream s = streams.remove(handle);
        if (s == null) return error(ERROR_HANDLE) != 0;
        for (Integer fx : s.effects) effects.remove(fx);
        synchronized (s) {
            s.closed = true;
            s.notifyAll();
        }
        return true;
    }

    public static long BASS_StreamGetFilePosition(int handle, int mode) {
        Stream s = streams.get(handle);
        if (s == null) {
            error(ERROR_HANDLE);
            return -1;
        }
        if (mode == BASS_FILEPOS_CONNECTED) return s.connected ? 1 : 0;
        return mode == BASS_FILEPOS_END ? Math.max(s.bytes, 1) : s.bytes;
    }

    public static int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        Stream s = streams.get(handle);
        if (s == null) return error(ERROR_HANDLE);
        Sync sync = new Sync(nextHandle.getAndIncrement(), type, proc, user);
        s.syncs.add(sync);
        return sync.handle;
    }

    public static boolean BASS_ChannelPlay(int handle, boolean restart) {
        Stream s = streams.get(handle);
        if (s == null) return error(ERROR_HANDLE) != 0;
        synchronized (s) {
            s.played = true;
            s.notifyAll();
        }
        return true;
    }

    public static boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
        Stream s = streams.get(handle);
        if (s == null) return error(ERROR_HANDLE) != 0;
        info.ctype = s.ctype;
        info.freq = 44100;
        return true;
    }

    public static Object BASS_ChannelGetTags(int handle, int tags) {
        Stream s = streams.get(handle);
        if (s == null) {
            error(ERROR_HANDLE);
            return null;
        }
        return tags == BASS_TAG_HTTP ? s.httpTags : tags == BASS_TAG_META ? s.meta : null;
    }

    public static int BASS_ChannelSetFX(int handle, int type, int priority) {
        Stream s = streams.get(handle);
        if (s == null) return error(ERROR_HANDLE);
        int fx = nextHandle.getAndIncrement();
        effects.put(fx, new BASS_DX8_PARAMEQ());
        s.effects.add(fx);
        return fx;
    }

    public static boolean BASS_FXSetParameters(int handle, BASS_DX8_PARAMEQ params) {
        BASS_DX8_PARAMEQ stored = effects.get(handle);
        if (stored == null) return error(ERROR_HANDLE) != 0;
        synchronized (stored) {
            stored.fCenter = params.fCenter;
            stored.fBandwidth = params.fBandwidth;
            stored.fGain = params.fGain;
        }
        return true;
    }

    public static boolean BASS_FXGetParameters(int handle, BASS_DX8_PARAMEQ params) {
        BASS_DX8_PARAMEQ stored = effects.get(handle);
        if (stored == null) return error(ERROR_HANDLE) != 0;
        synchronized (stored) {
            params.fCenter = stored.fCenter;
            params.fBandwidth = stored.fBandwidth;
            params.fGain = stored.fGain;
        }
        return true;
    }
}
