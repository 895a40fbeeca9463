package it.mediaset.lab.sdk;

import android.app.Application;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.BehaviorSubject;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entry point of the SDK: builds the kits, holds them by class and holds the context they share.
 */
public final class RTILabSDK {

    private static final String TAG = "RTILabSDK";

    private static final Map<Class<?>, RTILabKit<?>> kits = new ConcurrentHashMap<>();

    private static volatile Context rtiLabContext = new Context(null);

    private RTILabSDK() {
    }

    /**
     * Builds every kit at once, so getKit answers right after this call; each kit initializes
     * when its config arrives, and its ready() completes then.
     */
    public static void with(Application application, boolean debug, RTILabKitBuilder<?>... kitBuilders)
            throws ReflectiveOperationException {
        application.unregisterActivityLifecycleCallbacks(RxAllActivityLifecycle.getInstance());
        application.registerActivityLifecycleCallbacks(RxAllActivityLifecycle.getInstance());
        rtiLabContext = new Context(application);
        InternalBridge internalBridge = new InternalBridge(new RTILabContextUpdater(rtiLabContext, new RefusingTokenRefresher()));
        AnalyticsBridge analyticsBridge = new AnalyticsBridge();
        kits.clear();
        for (RTILabKitBuilder<?> kitBuilder : kitBuilders) {
            RTILabKit<?> kit = kitBuilder.build(application, internalBridge, analyticsBridge);
            kits.put(kitBuilder.kitClass, kit);
            kitBuilder.start(kit);
            if (debug) {
                Log.d(TAG, "kit " + kitBuilder.kitClass.getSimpleName() + " built");
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends RTILabKit<?>> T getKit(Class<T> kitClass) {
        return (T) kits.get(kitClass);
    }

    public static Context getRTILabContext() {
        return rtiLabContext;
    }

    public static Single<Boolean> isHmsServiceAvailable(android.content.Context context) {
        return Single.fromCallable(() -> SdkUtils.isInstalled(context, "com.huawei.hwid"));
    }

    /**
     * There are no Google Play services here: the id is the device's own, ANDROID_ID, when it has
     * one: the id the DMP engine sends as its user (krux.pixel.AdvertisingIdProvider).
     */
    public static Single<Optional<String>> getAdvertisingId(android.content.Context context) {
        return Single.fromCallable(() -> Optional.ofNullable(
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
    }

    /**
     * What the kits share. Consent and Krux info are replayed to late subscribers; there is no
     * sign-in in this app, so the user is the anonymous user.
     */
    public static final class Context {
        private final android.content.Context appContext;
        final BehaviorSubject<RTILabConsentInfo> consentInfo = BehaviorSubject.create();
        final BehaviorSubject<RTILabKruxInfo> kruxInfo = BehaviorSubject.create();
        final BehaviorSubject<List<String>> dmpCampaignIds = BehaviorSubject.create();
        private final BehaviorSubject<UserEvent> user = BehaviorSubject.createDefault(
                UserEvent.create(UserEvent.State.ANONYMOUS, null, (UserSignature) null));

        Context(android.content.Context appContext) {
            this.appContext = appContext;
        }

        public Observable<RTILabConsentInfo> consentInfo() {
            return consentInfo;
        }

        public Observable<RTILabKruxInfo> kruxInfo() {
            return kruxInfo;
        }

        public Observable<List<String>> dmpCampaignIds() {
            return dmpCampaignIds;
        }

        public Observable<UserEvent> user() {
            return user;
        }

        /**
         * A random id made on first use and kept in the app's preferences.
         */
        public Single<String> deviceId() {
            return Single.fromCallable(() -> {
                synchronized (this) {
                    SharedPreferences prefs = appContext.getSharedPreferences("rtilab-sdk", android.content.Context.MODE_PRIVATE);
                    String deviceId = prefs.getString("device_id", null);
                    if (deviceId == null) {
                        deviceId = UUID.randomUUID().toString();
                        prefs.edit().putString("device_id", deviceId).apply();
                    }
                    return deviceId;
                }
            });
        }
    }
}
