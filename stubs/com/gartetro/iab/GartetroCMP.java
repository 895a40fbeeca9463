// Stand-in for the consent-management platform (CMP) SDK behind com.gartetro.iab (not served): a
// plain dialog with accept and refuse, whose answer is kept in CMPStorage and announced to the
// change listeners; the cookie policy is the consent page ConsentUrlBuilder builds.
package com.gartetro.iab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.gartetro.iab.internal.data.ConsentUrlBuilder;
import com.gartetro.iab.storage.CMPStorage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GartetroCMP {

    private static final List<GartetroCMPChangeListener> listeners = new CopyOnWriteArrayList<>();
    private static GartetroCMPConfig config;
    private static CMPStorage storage;

    private GartetroCMP() {
    }

    public static void initialize(Context context, GartetroCMPConfig cmpConfig) {
        config = cmpConfig;
        storage = new CMPStorage(context.getApplicationContext());
    }

    public static void registerChangeListener(GartetroCMPChangeListener listener) {
        listeners.add(listener);
    }

    public static void unregisterChangeListener(GartetroCMPChangeListener listener) {
        listeners.remove(listener);
    }

    public static CMPStorage getStorage() {
        return storage;
    }

    public static boolean isConsentGiven() {
        return storage.isConsentGiven();
    }

    /**
     * True while GDPR applies and the user has not answered yet.
     */
    public static boolean shouldGetConsent() {
        return config.isGdprEnabled() && !storage.hasAnswer();
    }

    public static void askConsent(Activity activity) {
        if (shouldGetConsent()) {
            editConsent(activity);
        }
    }

    public static void editConsent(Activity activity) {
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle("La tua privacy")
                .setMessage("Usiamo cookie e tecnologie simili, anche di terze parti, per misurare l'uso "
                        + "dell'app e per mostrarti pubblicità in linea con i tuoi interessi. Acconsenti?")
                .setPositiveButton("Accetta", (dialog, which) -> answer(true))
                .setNegativeButton("Rifiuta", (dialog, which) -> answer(false))
                .setCancelable(!config.isPreventDismissWhenLoaded())
                .setOnCancelListener(dialog -> {
                    if (config.isAcceptIfDismissed()) {
                        answer(true);
                    }
                })
                .show());
    }

    public static void showCookiePolicy(Activity activity) {
        String url = new ConsentUrlBuilder().buildUrl(config, storage, "cookiePolicy");
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private static void answer(boolean accepted) {
        storage.save(accepted, accepted && config.isGoogleAdsEnabled());
        for (GartetroCMPChangeListener listener : listeners) {
            listener.onConsentChanged();
        }
    }
}
