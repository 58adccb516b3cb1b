package com.un4seen.bass.player;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.un4seen.bass.BASS;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Arrays;

public class BASSMediaPlayer {
    static String tag = "BASSMediaPlayer";
    static boolean inDebug = true;
    private final BASSEventListener eventListener;
    private final Context context;
    private final Handler handler = new Handler();
    private final Object lock = new Object();
    private int requestNumber;
    private Runnable timer;

    public static final int EQ_LINES = 10;
    private int streamHandle;
    private final int[] equalizer = new int[EQ_LINES];
    final private int[] eqFrequencies = {32, 64, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};


    private void DoMeta() {
        BASS.BASS_CHANNELINFO i = new BASS.BASS_CHANNELINFO();
        BASS.BASS_ChannelGetInfo(streamHandle, i);
        switch (i.ctype) {
            case 0x10005: // MP3 stream
                log("mp3 " + i.freq);
                break;
            case 0x10002: // OGG stream
                log("ogg " + i.freq);
                break;
            case 0x10b00: // AAC stream
                log("aac " + i.freq);
                break;
        }

        String[] meta = (String[]) BASS.BASS_ChannelGetTags(streamHandle, BASS.BASS_TAG_HTTP);
        if (meta != null) {
            for (int a = 0; a < meta.length; a++) {
                if (meta[a].contains("icy-br"))
                    log(meta[a]);
            }
        }

        String meta1 = (String) BASS.BASS_ChannelGetTags(streamHandle, BASS.BASS_TAG_META);
        if (meta1 != null) {
            log("Shoutcast: " + meta1);

            int p = meta1.indexOf("StreamTitle='");
            if (p >= 0) {
                int p2 = meta1.indexOf("';", p + 13);
                String title = meta1.substring(p + 13, p2 == -1 ? meta1.length() : p2);
                String artist = null;
                if (title.indexOf(" - ", 0) != -1) {
                    artist = title.substring(title.indexOf(" - ", 0) + 3, title.length());
                    title = title.substring(0, title.indexOf(" - ", 0));
                }
                if (artist != null) eventListener.onMetaInfo(title, artist);
                else eventListener.onMetaInfo(title, "");
            }
        } else {
            meta = (String[]) BASS.BASS_ChannelGetTags(streamHandle, BASS.BASS_TAG_OGG);
            if (meta != null) {
                log("Ogg: " + Arrays.toString(meta));
                String artist = null;
                String title = null;
                for (int a = 0; a < meta.length; a++)
                    if (meta[a].regionMatches(true, 0, "artist=", 0, 7)) {
                        artist = meta[a].substring(7);
                    } else if (meta[a].regionMatches(true, 0, "title=", 0, 6)) {
                        title = meta[a].substring(6);
                    }
                if (title != null) {
                    if (artist != null) eventListener.onMetaInfo(artist, title);
                    else eventListener.onMetaInfo(title, "");
                }
            } else eventListener.onMetaInfo("", "");
        }
    }

    public BASSMediaPlayer(Context context, BASSEventListener eventListener) {
        this.context = context;
        this.eventListener = eventListener;
        initBass();
    }

    private void initBass() {
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PLAYLIST, 1); // process playlist URLs
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PREBUF, 0); // disable BASS_StreamCreateURL pre-buffering
        BASS.BASS_SetConfigPtr(BASS.BASS_CONFIG_NET_AGENT, context.getPackageName());
        // initialize default output device, 44100hz Output, 0 - default, no special flags
        if (!BASS.BASS_Init(-1, 44100, 0)) {
            log("Can't initialize device " + BASS.BASS_ErrorGetCode());
            eventListener.onError();
            return;
        }
        loadPlugins();

        timer = new Runnable() {
            @Override
            public void run() {
                long progress = BASS.BASS_StreamGetFilePosition(streamHandle, BASS.BASS_FILEPOS_BUFFER) * 100
                        / BASS.BASS_StreamGetFilePosition(streamHandle, BASS.BASS_FILEPOS_END); // percentage of buffer filled
                if (progress > 75 || BASS.BASS_StreamGetFilePosition(streamHandle, BASS.BASS_FILEPOS_CONNECTED) == 0) { // over 75% full (or end of download)
                    // start playing

                    BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_META, 0, MetaSync, 0); // Shoutcast
                    BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_OGG_CHANGE, 0, MetaSync, 0); // Icecast/OGG


                    // set sync for end of stream
                    BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_END, 0, EndSync, 0);

                    // play it!
                    initEQ();
                    eventListener.onStartPlayback();
                    BASS.BASS_ChannelPlay(streamHandle, false);
                    DoMeta();
                } else { // keep buffering
                    eventListener.onBuffering(progress);
                    handler.postDelayed(this, 50);
                }
            }
        };
        eventListener.onInitCompleted();
    }

    private void initEQ() {
        for (int i = 0; i < EQ_LINES; i++) {
            equalizer[i] = BASS.BASS_ChannelSetFX(streamHandle, BASS.BASS_FX_DX8_PARAMEQ, 0);
            BASS.BASS_DX8_PARAMEQ p = new BASS.BASS_DX8_PARAMEQ();
            p.fGain = 0.0f;
            p.fBandwidth = 18.0f;
            p.fCenter = eqFrequencies[i];
            BASS.BASS_FXSetParameters(equalizer[i], p);
        }
    }

    private void loadPlugins() {
        String libPath = context.getApplicationInfo().nativeLibraryDir;
        File file = new File(libPath);
        String[] libs = file.list();
        for (String lib : libs)
            BASS.BASS_PluginLoad(libPath + "/" + lib, 0); // load plugin
    }

    public static void log(String msg) {
        if (inDebug && msg != null) Log.w(tag, msg);
    }

    public static void log(String[] msg) {
        if (inDebug && msg != null) for (String s : msg) Log.w(tag, s);
    }


    public void play(String path, String proxy) {
        BASS.BASS_SetConfigPtr(BASS.BASS_CONFIG_NET_PROXY, proxy);
        if ((path.startsWith("http")))
            new Thread(new OpenURL(path)).start();
        else
            openFile(path);
    }

    public void release() {
        handler.removeCallbacks(timer);
        BASS.BASS_Free();
        BASS.BASS_PluginFree(0);
        eventListener.onReleased();
    }

    public void setEQParam(int number, float value) {
        BASS.BASS_DX8_PARAMEQ eq = new BASS.BASS_DX8_PARAMEQ();
        BASS.BASS_FXGetParameters(equalizer[number], eq);
        eq.fGain = value;
        if (!BASS.BASS_FXSetParameters(equalizer[number], eq))
            log("setEQParam failed " + BASS.BASS_ErrorGetCode());
    }

    public void stop() {
        synchronized (lock) {
            requestNumber++; // a connection still being opened is discarded
        }
        handler.removeCallbacks(timer);
        BASS.BASS_MusicFree(streamHandle);
        BASS.BASS_StreamFree(streamHandle);
        eventListener.onStopPlayback();
    }

    final private BASS.SYNCPROC MetaSync = new BASS.SYNCPROC() {
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            DoMeta();
        }

    };

    final private BASS.SYNCPROC EndSync = new BASS.SYNCPROC() {
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            eventListener.onComplete();
        }
    };

    private final BASS.DOWNLOADPROC StatusProc = new BASS.DOWNLOADPROC() {
        public void DOWNLOADPROC(ByteBuffer buffer, int length, Object user) {
            if (buffer != null && length == 0) {
                if ((Integer) user != requestNumber) return;
                String status;
                try {
                    CharsetDecoder d = Charset.forName("UTF-8").newDecoder();
                    final ByteBuffer b2 = ByteBuffer.allocate(buffer.limit());
                    b2.put(buffer);
                    b2.position(0);
                    status = d.decode(b2).toString();
                    status.split("\u0000");
                } catch (Exception e) {
                }
            }
        }
    };

    private void openFile(String path) {
        // free old stream
        BASS.BASS_MusicFree(streamHandle);
        BASS.BASS_StreamFree(streamHandle);
        // open stream
        streamHandle = BASS.BASS_StreamCreateFile(path, 0, 0, BASS.BASS_SAMPLE_LOOP);  // open local file
        if (streamHandle != 0 || (streamHandle = BASS.BASS_MusicLoad(path, 0, 0, BASS.BASS_MUSIC_RAMP | BASS.BASS_SAMPLE_LOOP, 1)) != 0) {
            initEQ();
            BASS.BASS_ChannelPlay(streamHandle, false); // play it!
        }
        // no sync for file streams here
    }

    public class OpenURL implements Runnable {
        String url;

        public OpenURL(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            stop();
            int r;
            synchronized (lock) { // make sure only 1 thread at a time can do the following
                r = ++requestNumber;
            }
            eventListener.onStartConnecting();
            // open URL
            int s = BASS.BASS_StreamCreateURL(url, 0, BASS.BASS_STREAM_BLOCK | BASS.BASS_STREAM_STATUS | BASS.BASS_STREAM_AUTOFREE, StatusProc, r);
            synchronized (lock) {
                if (r != requestNumber) { // there is a newer request, discard this stream
                    if (s != 0) BASS.BASS_StreamFree(s);
                    return;
                }
                streamHandle = s; // this is now the current stream
            }
            if (streamHandle == 0) {
                log("Can't play the stream");
                eventListener.onError();
            } else // start buffering check timer, unless a stop since has discarded this stream
                synchronized (lock) {
                    if (r == requestNumber) handler.postDelayed(timer, 50);
                }
        }
    }
}
