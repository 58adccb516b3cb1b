/*
 * Lifecycle callbacks of a BASS player: init, connecting, buffering, playback start and stop,
 * metadata, completion, errors and release.
 */
package com.un4seen.bass.player;

public interface BASSEventListener {
    void onBuffering(long percent);

    void onComplete();

    void onError();

    void onInitCompleted();

    void onMetaInfo(String artist, String meta);

    void onReleased();

    void onStartConnecting();

    void onStartPlayback();

    void onStopPlayback();
}
