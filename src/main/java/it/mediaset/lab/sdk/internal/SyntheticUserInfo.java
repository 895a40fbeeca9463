/*
 * An abstract value type for a user's entitlements. It holds the activeTVOD list, a per-channel
 * status map keyed by string, a synthetic status and a customer type. Its abstract builder has one
 * chaining setter for each accessor.
 */
package it.mediaset.lab.sdk.internal;

import java.util.List;
import java.util.Map;

/**
 * What a signed-in user is entitled to.
 */
public abstract class SyntheticUserInfo {

    public abstract List<Entitlement> activeTVOD();

    public abstract Map<String, SpecificStatus> channelRightsStatus();

    public abstract SyntheticStatus syntheticStatus();

    public abstract String customerType();

    public abstract static class Builder {

        public abstract Builder activeTVOD(List<Entitlement> activeTVOD);

        public abstract Builder channelRightsStatus(Map<String, SpecificStatus> channelRightsStatus);

        public abstract Builder syntheticStatus(SyntheticStatus syntheticStatus);

        public abstract Builder customerType(String customerType);

        public abstract SyntheticUserInfo build();
    }
}
