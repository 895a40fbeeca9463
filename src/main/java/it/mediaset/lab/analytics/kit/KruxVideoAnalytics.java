/*
 * Connects the analytics kit to KruxEventAggregator. It starts the aggregator, sends page views,
 * sends consent flags, and republishes the segments the aggregator returns. trackView resolves a
 * cached or fetched device id off the main thread, builds screen and user Bundles from the fixed
 * info, user info and view model, strips empty values, and sends them only when consent is
 * present. Each consent update schedules consentSetRequest on a main-thread Handler, with up to
 * three attempts; a set error triggers the next attempt. Segment callbacks are paired with the
 * advertising id and emitted on kruxInfo().
 */
package it.mediaset.lab.analytics.kit;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.tornerix.androidsdk.aggregator.KruxConsentCallback;
import com.tornerix.androidsdk.aggregator.KruxEventAggregator;
import com.tornerix.androidsdk.aggregator.KruxSegments;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import it.mediaset.lab.analytics.kit.internal.FixedEventInfo;
import it.mediaset.lab.analytics.kit.internal.UserEventInfo;
import it.mediaset.lab.sdk.Optional;
import it.mediaset.lab.sdk.RTILabConsentInfo;
import it.mediaset.lab.sdk.RTILabKruxInfo;
import it.mediaset.lab.sdk.RTILabSDK;
import it.mediaset.lab.sdk.SdkUtils;
import it.mediaset.lab.sdk.analytics.AnalyticsTrackViewModel;
import it.mediaset.lab.sdk.internal.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

class KruxVideoAnalytics extends BaseVideoAnalytics<Bundle> implements KruxSegments, KruxConsentCallback {

    private static final String TAG = KruxVideoAnalytics.class.getSimpleName();

    /**
     * Keys of the per-category consent flags; createConsentAttributes writes each as 1 or 0
     * according to isConsentGiven.
     */
    private static final String DATA_COLLECTION = "dc";
    private static final String ANALYTICS = "al";
    private static final String CROSS_DEVICE = "cd";
    private static final String TARGETING = "tg";
    private static final String SHARING_DATA = "sh";
    private static final String REIDENTIFICATION = "re";

    /**
     * The consent Bundle always receives all six flags, in this order; a key without a case in
     * isConsentGiven is always sent as 0.
     */
    private static final String[] CONSENT_TYPES = { DATA_COLLECTION, ANALYTICS, CROSS_DEVICE, TARGETING, SHARING_DATA, REIDENTIFICATION };

    /**
     * Integer keys looked up in consentInfo.purposesMap() by isConsentGiven; every flag requires
     * INFORMATION_STORAGE plus its other listed purposes.
     */
    private static final int INFORMATION_STORAGE = 1;
    private static final int BASIC_AD_SELECTION = 2;
    private static final int AD_PERSONALISATION = 3;
    private static final int PERSONALIZED_AD_SELECTION = 4;
    private static final int AD_EVALUATION = 7;
    private static final int AUDIENCE_INSIGHTS = 9;
    private static final int PRODUCT_DEVELOP = 10;

    /**
     * The attempt at count n is posted after n times this delay, so the three attempts wait 0,
     * 1000 and 2000 ms.
     */
    private static final long SET_CONSENT_REQUEST_DELAY = 1000L;
    private static final int SET_CONSENT_REQUEST_MAX_RETRY_COUNT = 3;

    /**
     * Attempts already scheduled in the current round; only updateConsent resets it, and
     * requestConsent increments it.
     */
    private int setConsentRetryCount = 0;

    /**
     * Bound to the main looper, so consentSetRequest starts on the main thread whichever thread
     * called requestConsent.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Observers of kruxInfo() receive only segment updates emitted after they subscribe; earlier
     * ones are not replayed.
     */
    private final PublishSubject<RTILabKruxInfo> kruxInfoSubject = PublishSubject.create();

    private final String packageName;

    /**
     * Caches filled by a successful lookup; deviceId() and advertisingId() reuse them only when
     * non-empty and fetch again otherwise.
     */
    private String deviceId;
    private String advertisingId;

    KruxVideoAnalytics(@NonNull Context context, @NonNull String kruxAppId, boolean developmentMode,
                       FixedEventInfo fixedEventInfo, Observable<Optional<UserEventInfo>> userEventInfo) {
        super(context, developmentMode, fixedEventInfo, userEventInfo);

        packageName = context.getPackageName();

        // The same instance is passed as both the segments receiver and the consent callback, so
        // the aggregator calls getSegments and the handle* methods below.
        KruxEventAggregator.initialize(context, kruxAppId, this, developmentMode, this);
    }

    @Override
    protected void updateConsent(RTILabConsentInfo consentInfo) {
        super.updateConsent(consentInfo);

        // A new round starts only when a purpose string is present; resetting the counter gives
        // each consent change three fresh attempts.
        if (!TextUtils.isEmpty(consentInfo.purposeString())) {
            setConsentRetryCount = 0;

            requestConsent();
        }
    }

    @Override
    void trackEvent(String action, Map<String, ?> data) {
        // Not implemented
    }

    @Override
    Bundle getUserAttributes() {
        // A new Bundle per call, because trackView adds mds_publisher_id to it and clean removes
        // entries in place.
        Bundle userAttributes = new Bundle();

        if (userEventInfo != null) {
            userAttributes.putString("user_gender", userEventInfo.userGender());
            userAttributes.putString("user_province", userEventInfo.userProvince());
            userAttributes.putString("user_age_range", userEventInfo.userAgeRange());
            userAttributes.putString("email_sha256", userEventInfo.encryptedEmail());

            // The uid is added only with profiling consent; the other attributes are added
            // whenever user info exists, and clean later drops the empty ones.
            if (userEventInfo.hasProfilingConsent()) {
                userAttributes.putString("user_crm_id_1", userEventInfo.userUid());
            }
        }

        return userAttributes;
    }

    @Override
    Bundle getFixedData() {
        Bundle eventData = new Bundle();

        // These keys are prefixed with the package name by getKey; the user attribute keys are
        // not.
        eventData.putString(getKey("mx_mb_publisher"), fixedEventInfo.publisher());
        eventData.putString(getKey("mx_mb_n"), fixedEventInfo.platform());
        eventData.putString(getKey("mx_mb_area"), fixedEventInfo.area());
        eventData.putString(getKey("mx_mb_aggregate"), fixedEventInfo.aggregate());

        return eventData;
    }

    // Page
    void trackView(AnalyticsTrackViewModel trackViewModel) {
        // The lookup runs on an io thread and the result is handled on the main thread.
        // onErrorComplete turns a failed lookup into completion, so the page view is still sent,
        // only without mds_publisher_id.
        compositeDisposable.add(deviceId()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess(deviceId -> this.deviceId = deviceId)
            .ignoreElement()
            .onErrorComplete()
            .subscribe(() -> {
                // Nothing is sent until consent info exists and reports consent, though the device
                // id is still cached.
                if (consentInfo != null && consentInfo.hasConsent()) {
                    Bundle screenAttributes = getFixedData();
                    Bundle userAttributes = getUserAttributes();

                    // adding Publisher ID
                    if (!TextUtils.isEmpty(deviceId)) {
                        userAttributes.putString("mds_publisher_id", deviceId);
                    }

                    // Stays empty without a view model; the fixed data and user attributes are
                    // then sent alone.
                    String screenName = "";

                    if (trackViewModel != null) {
                        screenName = trackViewModel.title();

                        screenAttributes.putString(getKey("mx_cn_brand"), trackViewModel.brand());
                        screenAttributes.putString(getKey("mx_cn_s"), trackViewModel.pageSection());
                        screenAttributes.putString(getKey("mx_cn_ss"), trackViewModel.pageSubsection());
                        screenAttributes.putString(getKey("mx_cn_sss"), trackViewModel.pageSubsubsection());
                        screenAttributes.putString(getKey("mx_cn_content_type"), trackViewModel.contentType());
                        screenAttributes.putString(getKey("mx_cn_content_id"), trackViewModel.contentId());

                        screenAttributes.putString(getKey("mx_cn_sc"), trackViewModel.pageTitle());
                        screenAttributes.putString(getKey("mx_cn_adv_site_section"), trackViewModel.advSiteSection());
                    }

                    log(TAG, "trackView: " + screenName);

                    KruxEventAggregator.trackPageView(screenName, clean(screenAttributes), clean(userAttributes));
                }
            }, e -> log(TAG, "KruxVideoAnalytics error")));
    }

    private void requestConsent() {
        // With a limit of 3, attempts are scheduled at counts 0, 1 and 2; any later call only
        // logs.
        if (setConsentRetryCount < SET_CONSENT_REQUEST_MAX_RETRY_COUNT) {
            // Delay grows with the count: the first attempt is posted at once, the second after
            // 1000 ms and the third after 2000 ms.
            handler.postDelayed(KruxVideoAnalytics.this::consentSetRequest, setConsentRetryCount * SET_CONSENT_REQUEST_DELAY);

            setConsentRetryCount++;
        } else {
            log(TAG, "Max consent retry count has been reached!");
        }
    }

    private void consentSetRequest() {
        // The advertising id and device type are resolved together. advertisingId() turns failure
        // into an empty string, which createConsentAttributes then treats as no id.
        compositeDisposable.add(advertisingId()
            .zipWith(getDeviceType(), Pair::create)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(deviceTypeIdPair -> {
                KruxEventAggregator.consentSetRequest(createConsentAttributes(deviceTypeIdPair.first, deviceTypeIdPair.second));
            }));
    }

    private Bundle createConsentAttributes(String deviceId, String deviceType) {
        Bundle bundle = new Bundle();

        // The deviceId parameter receives the advertising id. Identity fields are sent only when
        // it is non-empty; otherwise the request carries only pr and the six flags.
        if (!TextUtils.isEmpty(deviceId)) {
            bundle.putString("idt", "device");
            bundle.putString("dt", deviceType);
            bundle.putString("idv", deviceId);
        }

        bundle.putString("pr", "gdpr");

        for (String consentType : CONSENT_TYPES) {
            // For example, TARGETING is 1 only when purposes 1, 2, 3 and 4 are all granted, and 0
            // if any one is not.
            bundle.putInt(consentType, isConsentGiven(consentType) ? 1 : 0);
        }

        return bundle;
    }

    private boolean isConsentGiven(String type) {
        // Each && chain stops at the first purpose not granted.
        switch (type) {
            case ANALYTICS: // al
                return Util.getBoolean(consentInfo.purposesMap().get(INFORMATION_STORAGE)) &&
                    Util.getBoolean(consentInfo.purposesMap().get(AD_EVALUATION)) &&
                    Util.getBoolean(consentInfo.purposesMap().get(AUDIENCE_INSIGHTS)) &&
                    Util.getBoolean(consentInfo.purposesMap().get(PRODUCT_DEVELOP));
            case CROSS_DEVICE: // cd
            case REIDENTIFICATION: // re
            case SHARING_DATA: // sh
                return Util.getBoolean(consentInfo.purposesMap().get(INFORMATION_STORAGE)) &&
                    Util.getBoolean(consentInfo.purposesMap().get(AD_PERSONALISATION)) &&
                    Util.getBoolean(consentInfo.purposesMap().get(PERSONALIZED_AD_SELECTION));
            case DATA_COLLECTION: // dc
                return Util.getBoolean(consentInfo.purposesMap().get(INFORMATION_STORAGE)) &&
                    Util.getBoolean(consentInfo.purposesMap().get(AD_PERSONALISATION));
            case TARGETING: // tg
                return Util.getBoolean(consentInfo.purposesMap().get(INFORMATION_STORAGE)) &&
                    Util.getBoolean(consentInfo.purposesMap().get(BASIC_AD_SELECTION)) &&
                    Util.getBoolean(consentInfo.purposesMap().get(AD_PERSONALISATION)) &&
                    Util.getBoolean(consentInfo.purposesMap().get(PERSONALIZED_AD_SELECTION));
            // Unknown keys count as not granted.
            default:
                return false;
        }
    }

    private Single<String> getDeviceType() {
        // Resolved at once when Google services are available; otherwise the HMS check picks
        // "other" when HMS is present and "aaid" when it is not.
        if (SdkUtils.isGoogleServiceAvailable(context)) {
            return Single.just("aaid");
        } else {
            return RTILabSDK.isHmsServiceAvailable(context)
                .map(hasHmsService -> hasHmsService ? "other" : "aaid");
        }
    }

   Observable<RTILabKruxInfo> kruxInfo() {
        return kruxInfoSubject;
    }

    private List<String> extractSegments(String formattedSegments) {
        // Null or empty input gives an empty list. Otherwise the result is a fixed-size list:
        // "a,b,c" gives [a, b, c], and split drops trailing empty pieces, so "a,b," gives [a, b].
        if (TextUtils.isEmpty(formattedSegments)) {
            return new ArrayList<>();
        }

        return Arrays.asList(formattedSegments.split(","));
    }

    private String getKey(String key) {
        // For example, package a.b and key mx_mb_area give a.b_mx_mb_area.
        return packageName + "_" + key;
    }

    private Bundle clean(Bundle bundle) {
        // Keys are collected first and removed afterwards, because removing entries while
        // iterating the key set would change the set being iterated.
        List<String> emptyKeys = new ArrayList<>();

        for (String key : bundle.keySet()) {
            // Removes entries whose value is null or an empty string, so missing attributes are
            // not sent; the same Bundle is modified and returned.
            if (TextUtils.isEmpty((CharSequence) bundle.get(key))) {
                emptyKeys.add(key);
            }
        }

        for (String key : emptyKeys) {
            bundle.remove(key);
        }

        return bundle;
    }

    @Override
    void cleanup() {
        super.cleanup();

        KruxEventAggregator.close();
    }

    // KruxSegments callbacks

    @Override
    public void getSegments(String formattedSegments) {
        log(TAG, "Formatted segments: " + formattedSegments);

        // Segments are emitted with the cached or fetched advertising id; if the lookup fails, the
        // id is an empty string and the segments are still emitted.
        compositeDisposable.add(
            advertisingId()
                .subscribe(deviceId -> {
                    List<String> segments = extractSegments(formattedSegments);

                    kruxInfoSubject.onNext(RTILabKruxInfo.create(segments, deviceId));
                })
        );
    }

    // KruxConsentCallback callbacks

    @Override
    public void handleConsentGetResponse(String result) {
        log(TAG, "handleConsentGetResponse: " + result);
    }

    @Override
    public void handleConsentGetError(String result) {
        log(TAG,"handleConsentGetError: " + result);
    }

    @Override
    public void handleConsentSetResponse(String result) {
        log(TAG,"handleConsentSetResponse: " + result);
    }

    @Override
    public void handleConsentSetError(String result) {
        log(TAG,"handleConsentSetError: " + result);

        // A failed set schedules the next attempt with a longer delay until requestConsent reaches
        // its limit.
        requestConsent();
    }

    @Override
    public void handleConsumerRemoveResponse(String result) {
        log(TAG,"handleConsumerRemoveResponse: " + result);
    }

    @Override
    public void handleConsumerRemoveError(String result) {
        log(TAG,"handleConsumerRemoveError: " + result);
    }

    @Override
    public void handleConsumerPortabilityResponse(String result) {
        log(TAG,"handleConsumerPortabilityResponse: " + result);
    }

    @Override
    public void handleConsumerPortabilityError(String result) {
        log(TAG,"handleConsumerPortabilityError: " + result);
    }

    /// deviceId
    private Single<String> deviceId() {
        // Returns the id cached by trackView when present; otherwise it asks the SDK context and
        // leaves the caching to the caller.
        if (!TextUtils.isEmpty(deviceId)) {
            return Single.just(deviceId);
        }

        return RTILabSDK.getRTILabContext().deviceId();
    }

    /// advertisingId
    private Single<String> advertisingId() {
        // An absent id becomes an empty string and a failure returns one; either way the next call
        // fetches again, since only a non-empty cached value is reused.
        if (!TextUtils.isEmpty(advertisingId)) {
            return Single.just(advertisingId);
        }

        return RTILabSDK.getAdvertisingId(context)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map(optionalAdvertisingId -> optionalAdvertisingId.orElse(""))
            .doOnSuccess(advertisingId -> this.advertisingId = advertisingId)
            .onErrorReturnItem("");
    }
}
