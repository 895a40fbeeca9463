package it.mediaset.lab.analytics.kit;

import android.content.Context;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

import it.mediaset.lab.analytics.kit.internal.FixedEventInfo;
import it.mediaset.lab.analytics.kit.internal.UserEventInfo;
import it.mediaset.lab.sdk.Optional;
import it.mediaset.lab.sdk.RTILabConsentInfo;

import java.util.Map;

/**
 * Common utilities for all the Video Analytics implementations
 * @param <T> The type of the FixedData and UserAttributes
 */
abstract class BaseVideoAnalytics<T> {
    protected Context context;
    protected boolean debug;

    /**
     * Holds the subscriptions made in the constructor. cleanup() releases them.
     */
    protected CompositeDisposable compositeDisposable;
    protected FixedEventInfo fixedEventInfo;
    protected UserEventInfo userEventInfo;
    protected RTILabConsentInfo consentInfo;

    BaseVideoAnalytics(Context context,
                       boolean debug,
                       FixedEventInfo fixedEventInfo,
                       Observable<Optional<UserEventInfo>> userEventInfo) {
        this.context = context;
        this.debug = debug;
        this.fixedEventInfo = fixedEventInfo;
        this.compositeDisposable = new CompositeDisposable();

        // Only present values replace userEventInfo, so an empty Optional keeps the last known
        // value, and the field stays null until the first one arrives. An error is logged and ends
        // this subscription.
        compositeDisposable.add(userEventInfo.filter(Optional::isPresent)
                .subscribe(info -> this.userEventInfo = info.get(),
                        error -> Log.d("BaseVideoAnalytics", "userEventInfo: " + error)));
    }

    /**
     * Replaces the stored consent wholesale. Null is accepted as given.
     */
    protected void updateConsent(RTILabConsentInfo consentInfo) {
        this.consentInfo = consentInfo;
    }

    /**
     * Debug log
     * @param tag Log tag
     * @param message Log message
     */
    void log(String tag, String message) {
        // Debug messages are written only when the instance was created with debug enabled.
        if (debug) {
            Log.d(tag, message);
        }
    }

    /**
     * Disposes the subscriptions held by compositeDisposable.
     */
    void cleanup() {
        // After dispose, RxJava also disposes any subscription added to this CompositeDisposable
        // later, so the instance should not be reused.
        compositeDisposable.dispose();
    }

    /**
     * Get the current fixed data
     * @return A collection of what needs to be sent on each event
     */
    abstract T getFixedData();

    /**
     * Get the current user attributes
     * @return A collection of user attributes
     */
    abstract T getUserAttributes();

    /**
     * Tracks the event
     * @param eventName The name of the event
     * @param eventProperties A collection of extra parameters for the event
     */
    abstract void trackEvent(String eventName, Map<String, ?> eventProperties);
}
