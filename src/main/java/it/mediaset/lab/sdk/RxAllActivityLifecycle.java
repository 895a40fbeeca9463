/*
 * Turns the app's activity lifecycle callbacks into Rx streams. Every callback except
 * save-instance-state is pushed onto one shared event stream, tagged with its activity. Start and
 * stop callbacks also keep a set of started activities, and that set drives a foreground flag.
 * getLifecycle filters the shared stream down to one activity, and appForegroundState reports the
 * flag. One static instance is used, so RTILabSDK can unregister and then register it again
 * without adding a second listener.
 */
package it.mediaset.lab.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.core.util.Pair;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The lifecycle events of every activity of the app, once RTILabSDK has registered it.
 */
public final class RxAllActivityLifecycle implements Application.ActivityLifecycleCallbacks {

    public enum ActivityEvent { CREATE, START, RESUME, PAUSE, STOP, DESTROY }

    private static final RxAllActivityLifecycle INSTANCE = new RxAllActivityLifecycle();

    private final PublishSubject<Pair<Activity, ActivityEvent>> events = PublishSubject.create();
    /**
     * The subject has no initial value, so a subscriber gets nothing until the first start, or the
     * first stop of a tracked activity.
     */
    private final BehaviorSubject<Boolean> foreground = BehaviorSubject.create();
    // Activities started before registration are never seen, so stopping one must not count down.
    private final Set<Activity> started = Collections.synchronizedSet(new HashSet<>());

    public static RxAllActivityLifecycle getInstance() {
        return INSTANCE;
    }

    /**
     * True while an activity of the app is started.
     */
    public Observable<Boolean> appForegroundState() {
        // Starting a second activity while one is already started sends true again, and this
        // filter drops the repeat.
        return foreground.distinctUntilChanged();
    }

    public Observable<ActivityEvent> getLifecycle(Activity activity) {
        // The match is by identity. Events sent before a subscription are not replayed, because
        // the source is a PublishSubject.
        return events.filter(pair -> pair.first == activity).map(pair -> pair.second);
    }

    private void emit(Activity activity, ActivityEvent event) {
        events.onNext(Pair.create(activity, event));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        emit(activity, ActivityEvent.CREATE);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started.add(activity);
        foreground.onNext(true);
        emit(activity, ActivityEvent.START);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        emit(activity, ActivityEvent.RESUME);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        emit(activity, ActivityEvent.PAUSE);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Only tracked activities change the flag. For example, with A and B started, stopping A
        // sends true, which is dropped as a repeat, and stopping B sends false.
        if (started.remove(activity)) {
            foreground.onNext(!started.isEmpty());
        }
        emit(activity, ActivityEvent.STOP);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        emit(activity, ActivityEvent.DESTROY);
    }
}
