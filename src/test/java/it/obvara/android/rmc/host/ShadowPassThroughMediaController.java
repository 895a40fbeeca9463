package it.obvara.android.rmc.host;

import android.media.session.MediaController;

import org.robolectric.annotation.Implements;

/**
 * Takes the place of Robolectric's ShadowMediaController, which keeps its own state and never talks to the session:
 * the real MediaController then talks to its session through FakeMediaSessionService.
 */
@Implements(MediaController.class)
public class ShadowPassThroughMediaController {
}
