/*
 * Immutable synthetic user info, created only through the nested Builder. build requires
 * syntheticStatus and leaves the entitlement list, rights map and customer type possibly null.
 * equals accepts any SyntheticUserInfo and compares all four fields, treating two nulls as equal.
 * hashCode mixes the same fields with the multiplier 1000003, so equal values hash equally. The
 * list and map references are stored as given, without copying.
 */
package it.mediaset.lab.sdk.internal;

import java.util.List;
import java.util.Map;
import java.util.Objects;

final class AutoValue_SyntheticUserInfo extends SyntheticUserInfo {
    private final List<Entitlement> activeTVOD;
    private final Map<String, SpecificStatus> channelRightsStatus;
    private final SyntheticStatus syntheticStatus;
    private final String customerType;

    /**
     * Private, so instances come only from Builder.build, which guarantees a non-null
     * syntheticStatus.
     */
    private AutoValue_SyntheticUserInfo(
            List<Entitlement> activeTVOD,
            Map<String, SpecificStatus> channelRightsStatus,
            SyntheticStatus syntheticStatus,
            String customerType) {
        this.activeTVOD = activeTVOD;
        this.channelRightsStatus = channelRightsStatus;
        this.syntheticStatus = syntheticStatus;
        this.customerType = customerType;
    }

    @Override
    public List<Entitlement> activeTVOD() {
        return activeTVOD;
    }

    @Override
    public Map<String, SpecificStatus> channelRightsStatus() {
        return channelRightsStatus;
    }

    @Override
    public SyntheticStatus syntheticStatus() {
        return syntheticStatus;
    }

    @Override
    public String customerType() {
        return customerType;
    }

    public String toString() {
        return "SyntheticUserInfo{activeTVOD=" + activeTVOD() + ", channelRightsStatus=" + channelRightsStatus() + ", syntheticStatus=" + syntheticStatus() + ", customerType=" + customerType() + "}";
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SyntheticUserInfo)) {
            return false;
        }
        SyntheticUserInfo syntheticUserInfo = (SyntheticUserInfo) obj;
        List<Entitlement> list = this.activeTVOD;
        // Nullable fields are equal when both are null or when equals holds; all four comparisons
        // must pass to reach a true result.
        if (list == null ? syntheticUserInfo.activeTVOD() == null : list.equals(syntheticUserInfo.activeTVOD())) {
            Map<String, SpecificStatus> map = this.channelRightsStatus;
            if (map == null ? syntheticUserInfo.channelRightsStatus() == null : map.equals(syntheticUserInfo.channelRightsStatus())) {
                // No null check is needed on syntheticStatus because construction guarantees it is
                // set.
                if (this.syntheticStatus.equals(syntheticUserInfo.syntheticStatus())) {
                    String str = this.customerType;
                    if (str == null) {
                        if (syntheticUserInfo.customerType() == null) {
                            return true;
                        }
                    } else if (str.equals(syntheticUserInfo.customerType())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public int hashCode() {
        int i = 0;
        List<Entitlement> list = this.activeTVOD;
        // The hash starts at 1000003 and takes the fields in order: xor in the field's hash (0 for
        // null), then multiply by 1000003 with int wrap-around; the last field is xored in without
        // a multiply. For example, a null activeTVOD gives 1000003 * 1000003 before the map is
        // mixed in.
        int hashCode = ((list == null ? 0 : list.hashCode()) ^ 1000003) * 1000003;
        Map<String, SpecificStatus> map = this.channelRightsStatus;
        int hashCode2 = (((hashCode ^ (map == null ? 0 : map.hashCode())) * 1000003) ^ this.syntheticStatus.hashCode()) * 1000003;
        String str = this.customerType;
        if (str != null) {
            i = str.hashCode();
        }
        return hashCode2 ^ i;
    }

    /**
     * Mutable collector for the four properties; only syntheticStatus is validated, and every
     * other property may stay unset.
     */
    static final class Builder extends SyntheticUserInfo.Builder {
        private List<Entitlement> activeTVOD;
        private Map<String, SpecificStatus> channelRightsStatus;
        private String customerType;
        private SyntheticStatus syntheticStatus;

        @Override
        public SyntheticUserInfo.Builder activeTVOD(List<Entitlement> activeTVOD) {
            this.activeTVOD = activeTVOD;
            return this;
        }

        @Override
        public SyntheticUserInfo.Builder channelRightsStatus(Map<String, SpecificStatus> channelRightsStatus) {
            this.channelRightsStatus = channelRightsStatus;
            return this;
        }

        @Override
        public SyntheticUserInfo.Builder syntheticStatus(SyntheticStatus syntheticStatus) {
            // Rejects null at once, so the missing check in build only fires when this setter was
            // never called.
            Objects.requireNonNull(syntheticStatus, "Null syntheticStatus");
            this.syntheticStatus = syntheticStatus;
            return this;
        }

        @Override
        public SyntheticUserInfo.Builder customerType(String customerType) {
            this.customerType = customerType;
            return this;
        }

        @Override
        public SyntheticUserInfo build() {
            // Names of unset required properties accumulate here; if syntheticStatus was never
            // set, the exception message reads "Missing required properties: syntheticStatus".
            String missing = "";
            if (syntheticStatus == null) {
                missing = missing + " syntheticStatus";
            }
            if (missing.isEmpty()) {
                return new AutoValue_SyntheticUserInfo(
                        activeTVOD,
                        channelRightsStatus,
                        syntheticStatus,
                        customerType);
            }
            throw new IllegalStateException("Missing required properties:" + missing);
        }
    }
}
