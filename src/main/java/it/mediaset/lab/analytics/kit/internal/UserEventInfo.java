/*
 * Abstract contract for a user's analytics attributes: six string accessors, a consent flag, a
 * readable toString, and a builder for creating and copying instances. The static builder() entry
 * point presets consent to false, so callers only have to set the fields they care about.
 */
package it.mediaset.lab.analytics.kit.internal;

import it.mediaset.lab.sdk.internal.annotation.AutoGson;

@AutoGson
public abstract class UserEventInfo {

    public abstract String userGender();

    public abstract String userProvince();

    public abstract String userAgeRange();

    public abstract String userUid();

    public abstract String userLoggedIn();

    public abstract String encryptedEmail();

    public abstract boolean hasProfilingConsent();

    /**
     * Prints "name=value" pairs separated by commas in declaration order; null strings appear as
     * "null".
     */
    @Override
    public String toString() {
        return "userGender=" + userGender() +
                ", userProvince=" + userProvince() +
                ", userAgeRange=" + userAgeRange() +
                ", userUid=" + userUid() +
                ", userLoggedIn=" + userLoggedIn() +
                ", encryptedEmail=" + encryptedEmail() +
                ", hasProfilingConsent=" + hasProfilingConsent();
    }

    public abstract Builder toBuilder();

    /**
     * Presets consent to false so a caller that never sets it still passes build()'s
     * required-property check; the string properties start as null.
     */
    public static Builder builder() {
        return new AutoValue_UserEventInfo.Builder().hasProfilingConsent(false);
    }

    /**
     * Each setter returns the builder for chaining; build() produces the concrete immutable
     * instance.
     */
    public abstract static class Builder {

        public abstract Builder userGender(String userGender);

        public abstract Builder userProvince(String userProvince);

        public abstract Builder userAgeRange(String userAgeRange);

        public abstract Builder userUid(String userUid);

        public abstract Builder userLoggedIn(String userLoggedIn);

        public abstract Builder encryptedEmail(String encryptedEmail);

        public abstract Builder hasProfilingConsent(boolean hasProfilingConsent);

        public abstract UserEventInfo build();

    }

}
