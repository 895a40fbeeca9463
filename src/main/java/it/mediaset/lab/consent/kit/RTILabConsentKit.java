/*
 * Kit that wraps the GartetroCMP consent manager. initialize() builds the CMP config from the kit
 * config and registers a change listener. From then on it pushes an RTILabConsentInfo to the SDK
 * context updater on every consent change, and also once at startup when the consent state is
 * already settled. Each RTILabConsentInfo carries the consent flag, Google personalization, the
 * consent string, the purposes string padded to ten digits, and a map from 1-based purpose number
 * to granted. The public methods wrap CMP dialogs and purpose/vendor queries in a Completable or
 * Single that does nothing until subscribed. The dialog methods fail with NotReadyException while
 * the kit is not ready.
 */
package it.mediaset.lab.consent.kit;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.gartetro.iab.GartetroCMP;
import com.gartetro.iab.GartetroCMPChangeListener;
import com.gartetro.iab.GartetroCMPConfig;
import com.gartetro.iab.storage.CMPStorage;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;

import it.mediaset.lab.sdk.AnalyticsBridge;
import it.mediaset.lab.sdk.InternalBridge;
import it.mediaset.lab.sdk.RTILabConsentInfo;
import it.mediaset.lab.sdk.RTILabKit;
import it.mediaset.lab.sdk.RTILabSDK;
import it.mediaset.lab.sdk.RxAllActivityLifecycle;
import it.mediaset.lab.sdk.internal.Util;

import java.util.HashMap;
import java.util.Map;

public class RTILabConsentKit extends RTILabKit<RTILabConsentKitConfig> {

    private static final String TAG = "RTILabConsentKit";

    /**
     * Minimum length the purposes string is padded to; longer strings are kept as they are.
     */
    private static final int PURPOSES_COUNT = 10;

    /**
     * Kept in a field so destroy() can unregister the same listener instance that was registered.
     */
    private GartetroCMPChangeListener listener;
    /**
     * Created lazily by observeActivityLifecycle and null until then.
     */
    private CompositeDisposable activityLifecycleDisposable;

    public RTILabConsentKit(Context context, InternalBridge internalBridge, AnalyticsBridge analyticsBridge) {
        super(context, internalBridge, analyticsBridge);
    }

    public static RTILabConsentKit getInstance() {
        return RTILabSDK.getKit(RTILabConsentKit.class);
    }

    @Override
    protected Completable initialize() {
        // A missing acceptIfDismissed setting means true; the other flags go through
        // Util.getBoolean.
        boolean currentAcceptIfDismissed = getKitConfig().getAcceptIfDismissed() != null ? getKitConfig().getAcceptIfDismissed() : true;

        GartetroCMPConfig cmpConfig = GartetroCMPConfig.builder()
                .gdprEnabled(Util.getBoolean(getKitConfig().isGdprEnabled()))
                .siteId(getKitConfig().getSiteId())
                .cookiePolicyId(getKitConfig().getCookiePolicyId())
                .jsonContent(getKitConfig().getJsonContent())
                .cssContent(getKitConfig().getCssContent())
                .googleAds(Util.getBoolean(getKitConfig().isGoogleAds()))
                .applyStyles(Util.getBoolean(getKitConfig().isApplyStyles()))
                .acceptIfDismissed(currentAcceptIfDismissed)
                .csVersion(getKitConfig().getCsVersion())
                .forceConsent(Util.getBoolean(getKitConfig().getForceConsent()))
                .skipNoticeWhenOffline(Util.getBoolean(getKitConfig().isSkipNotice()))
                .preventDismissWhenLoaded(Util.getBoolean(getKitConfig().isPreventDismiss()))
                .build();

        // The CMP is initialized before the listener is registered and before the storage is read
        // below.
        GartetroCMP.initialize(getContext(), cmpConfig);

        // On every CMP change the listener re-reads the whole consent state and dispatches it.
        listener = () -> getInternalBridge().getContextUpdater().dispatchConsentInfo(getConsentInfo());
        GartetroCMP.registerChangeListener(listener);

        // When neither condition holds, nothing is dispatched here; the first info arrives through
        // the listener once consent changes.
        if (GartetroCMP.isConsentGiven() || !GartetroCMP.shouldGetConsent()) {
            // Consent state is already known, dispatch it right away.
            getInternalBridge().getContextUpdater().dispatchConsentInfo(getConsentInfo());
        }

        // Completes at once; initialization never shows any consent UI itself.
        return Completable.complete();
    }

    private RTILabConsentInfo getConsentInfo() {
        CMPStorage cmpStorage = GartetroCMP.getStorage();

        String purposeString = getPurposeString();
        // The padded purposes string is computed once and used for both the string and the map, so
        // the two always agree.
        return RTILabConsentInfo.create(
                GartetroCMP.isConsentGiven(), cmpStorage.isGooglePersonalized(), cmpStorage.getConsentString(), purposeString, createPurposesMap(purposeString));
    }

    private Map<Integer, Boolean> createPurposesMap(final String purposesString) {
        Map<Integer, Boolean> purposesConsentMap = new HashMap<>();
        // Keys are 1-based and any character other than '1' counts as not granted. For example,
        // "1010" gives {1=true, 2=false, 3=true, 4=false}.
        for (int i = 0; i < purposesString.length(); i++) {
            purposesConsentMap.put(i + 1, purposesString.charAt(i) == '1');
        }
        return purposesConsentMap;
    }

    /**
     * Return a binary {@link String} that correspond to a purpose long {@value #PURPOSES_COUNT} integers.
     */
    private String getPurposeString() {
        final String purposesString = GartetroCMP.getStorage().getPurposesString();
        // Shorter strings are padded with zeros, so "1101" becomes "1101000000". A longer string
        // makes missingCharsCount negative, so the loop never runs and the string is returned
        // unchanged.
        if (purposesString.length() == PURPOSES_COUNT) {
            return purposesString;
        }
        final int missingCharsCount = PURPOSES_COUNT - purposesString.length();
        final StringBuilder purposes = new StringBuilder(purposesString);
        for (int i = missingCharsCount; i > 0; i--) {
            purposes.append("0");
        }
        return purposes.toString();
    }

    public Completable askConsent(Activity activity) {
        // fromCallable delays both the readiness check and the dialog call until subscription. The
        // Completable returned inside is ignored; the outer one simply completes once the callable
        // returns.
        return Completable.fromCallable(() -> {
            if (isReady()) {
                GartetroCMP.askConsent(activity);
            } else {
                // Reaches the subscriber as onError rather than being thrown to the caller of
                // askConsent.
                throw new NotReadyException();
            }
            return Completable.complete();
        });
    }

    public Completable editConsent(Activity activity) {
        return Completable.fromCallable(() -> {
            if (isReady()) {
                GartetroCMP.editConsent(activity);
            } else {
                throw new NotReadyException();
            }
            return Completable.complete();
        });
    }

    /**
     * Same pattern as askConsent and editConsent: check readiness at subscription, then open the
     * cookie policy or signal NotReadyException.
     */
    public Completable showCookiePolicy(Activity activity) {
        return Completable.fromCallable(() -> {
            if (isReady()) {
                GartetroCMP.showCookiePolicy(activity);
            } else {
                throw new NotReadyException();
            }
            return Completable.complete();
        });
    }

    public Single<Boolean> isPurposeConsentGivenForPurposeId(int purposeId) {
        return Single.fromCallable(() -> {
            final CMPStorage storage = GartetroCMP.getStorage();
            // A null storage yields false instead of an error; the same rule holds for vendor
            // queries below.
            return storage != null && storage.isPurposeConsentGivenForPurposeId(purposeId);
        });
    }

    public Single<Boolean> isVendorConsentGivenForVendorId(int vendorId) {
        return Single.fromCallable(() -> {
            final CMPStorage storage = GartetroCMP.getStorage();
            return storage != null && storage.isVendorConsentGivenForVendorId(vendorId);
        });
    }

    private void observeActivityLifecycle(final Activity activity) {
        // Reuses one CompositeDisposable. clear() disposes the earlier subscription, so only the
        // most recently observed activity's DESTROY event triggers destroy().
        if (activityLifecycleDisposable == null) {
            activityLifecycleDisposable = new CompositeDisposable();
        } else {
            activityLifecycleDisposable.clear();
        }
        activityLifecycleDisposable.add(RxAllActivityLifecycle.getInstance()
                .getLifecycle(activity)
                .filter(event -> event == RxAllActivityLifecycle.ActivityEvent.DESTROY)
                .subscribe(
                        event -> destroy(),
                        e -> Log.e(TAG, "observeActivityLifecycle: ", e)));
    }

    private void destroy() {
        // Unregisters the listener, so consent changes stop being dispatched, and disposes the
        // lifecycle subscription.
        GartetroCMP.unregisterChangeListener(listener);
        activityLifecycleDisposable.dispose();
    }

}
