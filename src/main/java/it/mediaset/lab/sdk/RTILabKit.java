package it.mediaset.lab.sdk;

import android.content.Context;
import android.util.Log;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.subjects.CompletableSubject;

/**
 * Base of the kits: RTILabSDK builds a kit, hands it its config, and the kit is ready once
 * initialize() has completed.
 */
public abstract class RTILabKit<C> {

    private final Context context;
    private final InternalBridge internalBridge;
    private final AnalyticsBridge analyticsBridge;
    private final CompletableSubject readySubject = CompletableSubject.create();
    private volatile C kitConfig;

    public RTILabKit(Context context, InternalBridge internalBridge, AnalyticsBridge analyticsBridge) {
        this.context = context;
        this.internalBridge = internalBridge;
        this.analyticsBridge = analyticsBridge;
    }

    protected abstract Completable initialize();

    void start(Single<C> config) {
        config.flatMapCompletable(c -> {
            kitConfig = c;
            return initialize();
        }).subscribe(readySubject::onComplete, e -> {
            Log.e(getClass().getSimpleName(), "initialize error: ", e);
            readySubject.onError(e);
        });
    }

    /**
     * Completes once the kit is initialized, at once when it already is.
     */
    public Completable ready() {
        return readySubject;
    }

    public boolean isReady() {
        return readySubject.hasComplete();
    }

    protected C getKitConfig() {
        return kitConfig;
    }

    protected Context getContext() {
        return context;
    }

    protected InternalBridge getInternalBridge() {
        return internalBridge;
    }

    /**
     * Thrown by a kit call made before the kit is ready.
     */
    public static class NotReadyException extends Exception {
        public NotReadyException() {
            super("Kit not ready");
        }
    }
}
