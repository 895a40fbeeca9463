/*
 * Creates one named Tealium instance from the account, profile and environment, then sends every
 * view and event through withCommonData. That method layers four maps in a fixed order: fixed
 * info, user attributes, addedData, then the hit's own map. Each later layer overwrites equal
 * keys. addedData is the only state that persists between hits: add() and remove() change it, and
 * every hit reads it. Remote commands pass straight to the Tealium instance.
 */
package it.mediaset.lab.analytics.kit;

import android.app.Application;
import android.content.Context;

import com.tealium.internal.tagbridge.RemoteCommand;
import com.tealium.library.Tealium;

import io.reactivex.Observable;

import it.mediaset.lab.analytics.kit.internal.FixedEventInfo;
import it.mediaset.lab.analytics.kit.internal.UserEventInfo;
import it.mediaset.lab.sdk.Optional;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tealium provider. Every view and event carries the fixed data, the user attributes and what was
 * added with add(), overridden by the hit's own data.
 */
class TealiumVideoAnalytics extends BaseVideoAnalytics<Map<String, Object>> {

    static final String INSTANCE_NAME = "rtilab";

    private final Tealium tealium;
    /**
     * Entries stay on every later hit until removed. Collections.synchronizedMap serializes each
     * single put, putAll and remove.
     */
    private final Map<String, Object> addedData = Collections.synchronizedMap(new HashMap<>());

    TealiumVideoAnalytics(Context context, String account, String profile, String environment,
                          FixedEventInfo fixedEventInfo, boolean debug, Observable<Optional<UserEventInfo>> userEventInfo) {
        super(context, debug, fixedEventInfo, userEventInfo);
        // The cast throws ClassCastException if the application context is not an Application.
        tealium = Tealium.createInstance(INSTANCE_NAME,
                Tealium.Config.create((Application) context.getApplicationContext(), account, profile, environment));
    }

    /**
     * The tag manager's DMP campaign ids; none are read from it, so none are emitted.
     */
    Observable<List<String>> dmpCampaignIds() {
        return Observable.empty();
    }

    void trackView(String title, Map<String, ?> data) {
        log("TealiumVideoAnalytics", "trackView: " + title);
        // withCommonData builds a new map for each hit, so the caller's data map is never written
        // to.
        tealium.trackView(title, withCommonData(data));
    }

    @Override
    void trackEvent(String eventName, Map<String, ?> eventProperties) {
        log("TealiumVideoAnalytics", "trackEvent: " + eventName);
        tealium.trackEvent(eventName, withCommonData(eventProperties));
    }

    void add(Map<String, ?> map) {
        // A null map throws NullPointerException. A key added here loses to the same key in a
        // hit's own data.
        addedData.putAll(map);
    }

    void add(String key, Object value) {
        addedData.put(key, value);
    }

    void remove(String key) {
        addedData.remove(key);
    }

    void remove(List<String> keys) {
        // Removal goes through the synchronized key-set view. Listed keys that are absent are
        // ignored.
        addedData.keySet().removeAll(keys);
    }

    void addRemoteCommand(RemoteCommand remoteCommand) {
        tealium.addRemoteCommand(remoteCommand);
    }

    void removeRemoteCommand(RemoteCommand remoteCommand) {
        tealium.removeRemoteCommand(remoteCommand);
    }

    @Override
    Map<String, Object> getFixedData() {
        // A new map on every call, so withCommonData can layer over it without touching
        // fixedEventInfo.
        Map<String, Object> data = new HashMap<>();
        data.put("publisher", fixedEventInfo.publisher());
        data.put("platform", fixedEventInfo.platform());
        data.put("area", fixedEventInfo.area());
        data.put("aggregate", fixedEventInfo.aggregate());
        data.put("property", fixedEventInfo.property());
        data.put("refresh", fixedEventInfo.refresh());
        return data;
    }

    @Override
    Map<String, Object> getUserAttributes() {
        Map<String, Object> data = new HashMap<>();
        // With no userEventInfo, no user_* or email_sha256 keys are sent, so earlier layers or
        // added data can supply them.
        if (userEventInfo != null) {
            data.put("user_gender", userEventInfo.userGender());
            data.put("user_province", userEventInfo.userProvince());
            data.put("user_age_range", userEventInfo.userAgeRange());
            data.put("user_logged_in", userEventInfo.userLoggedIn());
            data.put("email_sha256", userEventInfo.encryptedEmail());
        }
        return data;
    }

    private Map<String, Object> withCommonData(Map<String, ?> data) {
        // Example: fixed area "x", added area "y", hit area "z". The sent value is "z". Without
        // the hit key it would be "y".
        Map<String, Object> all = getFixedData();
        all.putAll(getUserAttributes());
        all.putAll(addedData);
        if (data != null) {
            // A null hit map is allowed and adds nothing, so the merged common data is sent alone.
            all.putAll(data);
        }
        return all;
    }
}
