/*
 * Pairs a kit class with its config Single. build() creates the kit by reflection, and start()
 * then hands that kit the config. build has to come first, since start needs the kit it returns.
 */
package it.mediaset.lab.sdk;

import android.content.Context;

import io.reactivex.Single;

/**
 * A kit class and the config it is to be initialized with.
 */
public final class RTILabKitBuilder<C> {

    final Class<? extends RTILabKit<C>> kitClass;
    private final Single<C> config;

    public RTILabKitBuilder(Class<? extends RTILabKit<C>> kitClass, Single<C> config) {
        this.kitClass = kitClass;
        this.config = config;
    }

    RTILabKit<C> build(Context context, InternalBridge internalBridge, AnalyticsBridge analyticsBridge)
            throws ReflectiveOperationException {
        // Needs a public constructor taking exactly (Context, InternalBridge, AnalyticsBridge).
        // Without one, getConstructor throws NoSuchMethodException, which is passed on to the
        // caller.
        return kitClass.getConstructor(Context.class, InternalBridge.class, AnalyticsBridge.class)
                .newInstance(context, internalBridge, analyticsBridge);
    }

    /**
     * C is erased, so the cast holds only for a kit built by this same builder.
     */
    @SuppressWarnings("unchecked")
    void start(RTILabKit<?> kit) {
        ((RTILabKit<C>) kit).start(config);
    }
}
