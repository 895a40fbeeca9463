package it.obvara.android.rmc.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.media.MediaBrowserServiceCompat;

import it.mediaset.radiomodule.service.MediaPlaybackService;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part of playback under Robolectric, for tests and the launcher. Run under
 * {@code @Config(shadows = {ShadowPassThroughMediaController.class, ShadowRealtimeAudioTrack.class})}.
 * <pre>
 *   MediaPlaybackService service = PlaybackHost.bind(app);   // before the main looper first idles
 *   PlaybackHost.idleMain();                                  // the app's MediaSessionConnection is connected
 *   app.playOnAir();
 *   PlaybackHost.runUntil(() -> service.player.isPlaying(), service.player.getPlaybackLooper(), 10_000);
 * </pre>
 * Once the app has its config, a stream starts only after the consent prompt was answered
 * (RadioApplication.obleNoDecorateUrl waits for the consent and DMP data).
 */
public final class PlaybackHost {
    private PlaybackHost() {}

    /**
     * Installs the media session stand-in, creates MediaPlaybackService and hands its browser binder to
     * Robolectric's bindService, so the app's MediaBrowserCompat connects at the next idle of the main looper. Call it
     * before the main looper first idles after the app's onCreate.
     */
    public static MediaPlaybackService bind(Application app) {
        FakeMediaSessionService.install(app);
        // not ServiceController.create(): it idles the main looper, which would run the bindService that the app's
        // MediaBrowserCompat.connect() posted before the binder below is registered
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).get();
        service.onCreate();
        bound = service;
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        return service;
    }

    private static MediaPlaybackService bound;

    /** Ends the service bound last, so its player stops calling into the tests that follow. Call it in {@code @After}. */
    public static void release() {
        if (bound != null) bound.onDestroy();
        bound = null;
    }

    public static void idleMain() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Steps until cond holds or realMsMax of wall-clock time passed: 10 ms of fake time on the main looper, the
     * playback looper (if given) run to idle, 5 ms of wall-clock time for the loader thread, the main looper idled.
     */
    public static boolean runUntil(BooleanSupplier cond, Looper playbackLooper, long realMsMax) {
        long end = System.currentTimeMillis() + realMsMax;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (playbackLooper != null) shadowOf(playbackLooper).idle();
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return true;
    }
}
