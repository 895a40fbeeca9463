package it.mediaset.lab.sdk;

/**
 * What the SDK hands the kits to update the shared context.
 */
public final class InternalBridge {

    private final RTILabContextUpdater contextUpdater;

    InternalBridge(RTILabContextUpdater contextUpdater) {
        this.contextUpdater = contextUpdater;
    }

    public RTILabContextUpdater getContextUpdater() {
        return contextUpdater;
    }
}
