package it.obvara.android.rmc.host;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric's ShadowAudioTrack counts every frame written as played, so audio "plays" as fast as it arrives.
 * This plays frames at the sample rate in wall-clock time (ExoPlayer smooths the playhead against System.nanoTime()),
 * capped at what was written.
 */
@Implements(AudioTrack.class)
public class ShadowRealtimeAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private long playedNanos;
    private long lastNanos = -1;

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        long written = super.getPlaybackHeadPosition();
        long now = System.nanoTime();
        if (lastNanos >= 0 && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) playedNanos += now - lastNanos;
        lastNanos = now;
        long rate = track.getSampleRate();
        long played = playedNanos * rate / 1_000_000_000L;
        if (played > written) {
            played = written;
            playedNanos = written * 1_000_000_000L / rate;
        }
        return (int) played;
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        playedNanos = 0;
    }
}
