package it.obvara.android.rmc.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.provider.Settings;

import org.robolectric.Robolectric;

/**
 * The host's part for the services the app starts with startService (the DMP's ConsentService and
 * EventPublisherService) and for the device id, for tests and the launcher. Robolectric records a
 * started service but never runs it, and its device has no ANDROID_ID.
 * <pre>
 *   ServiceHost.giveDeviceId(app);        // before the DMP engine first reads it
 *   ...
 *   ServiceHost.runStartedServices(app);  // whenever the app may have started one
 * </pre>
 */
public final class ServiceHost {
    /** The device id the host gives; stubs/data/dmp.json holds this user's segments. */
    public static final String DEVICE_ID = "5f2b9c1e7a3d4086";

    private ServiceHost() {}

    public static void giveDeviceId(Application app) { giveDeviceId(app, DEVICE_ID); }

    public static void giveDeviceId(Application app, String id) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /** Runs each service started so far as Android would: created, then handed its start intent. Returns how many ran. */
    public static int runStartedServices(Application app) throws ClassNotFoundException {
        int ran = 0;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(service, intent).create().startCommand(0, ++ran);
        }
        return ran;
    }
}
