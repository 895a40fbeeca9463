/*
 * Immutable holder for one user's analytics attributes, implementing the abstract accessors of
 * UserEventInfo with final fields. equals and hashCode both cover all seven properties and treat
 * null strings consistently, so instances work as map keys and in change detection. The nested
 * Builder collects values through chainable setters, can be seeded from an existing instance
 * through toBuilder, and creates an instance only after the consent flag has been set. The string
 * properties may stay null.
 */
package it.mediaset.lab.analytics.kit.internal;

final class AutoValue_UserEventInfo extends UserEventInfo {

    private final String userGender;

    private final String userProvince;

    private final String userAgeRange;

    private final String userUid;

    private final String userLoggedIn;

    private final String encryptedEmail;

    /**
     * Primitive, so a built instance always carries a definite consent value; the Builder uses a
     * boxed Boolean to tell "unset" apart from false.
     */
    private final boolean hasProfilingConsent;

    /**
     * Private, so instances come only from Builder.build(), after its required-property check has
     * passed.
     */
    private AutoValue_UserEventInfo(
            String userGender,
            String userProvince,
            String userAgeRange,
            String userUid,
            String userLoggedIn,
            String encryptedEmail,
            boolean hasProfilingConsent) {
        this.userGender = userGender;
        this.userProvince = userProvince;
        this.userAgeRange = userAgeRange;
        this.userUid = userUid;
        this.userLoggedIn = userLoggedIn;
        this.encryptedEmail = encryptedEmail;
        this.hasProfilingConsent = hasProfilingConsent;
    }

    @Override
    public String userGender() {
        return userGender;
    }

    @Override
    public String userProvince() {
        return userProvince;
    }

    @Override
    public String userAgeRange() {
        return userAgeRange;
    }

    @Override
    public String userUid() {
        return userUid;
    }

    @Override
    public String userLoggedIn() {
        return userLoggedIn;
    }

    @Override
    public String encryptedEmail() {
        return encryptedEmail;
    }

    @Override
    public boolean hasProfilingConsent() {
        return hasProfilingConsent;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any UserEventInfo, not just this class, and reads the other side through its
        // accessors, so another subclass with the same values compares equal.
        if (o instanceof UserEventInfo) {
            UserEventInfo that = (UserEventInfo) o;
            // Each string is compared null-safely: a null field equals only a null accessor
            // result, otherwise String.equals decides.
            return ((this.userGender == null) ? (that.userGender() == null) : this.userGender.equals(that.userGender()))
                    && ((this.userProvince == null) ? (that.userProvince() == null) : this.userProvince.equals(that.userProvince()))
                    && ((this.userAgeRange == null) ? (that.userAgeRange() == null) : this.userAgeRange.equals(that.userAgeRange()))
                    && ((this.userUid == null) ? (that.userUid() == null) : this.userUid.equals(that.userUid()))
                    && ((this.userLoggedIn == null) ? (that.userLoggedIn() == null) : this.userLoggedIn.equals(that.userLoggedIn()))
                    && ((this.encryptedEmail == null) ? (that.encryptedEmail() == null) : this.encryptedEmail.equals(that.encryptedEmail()))
                    && (this.hasProfilingConsent == that.hasProfilingConsent());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds fields in a fixed order, multiplying by 1000003 and then XOR-ing in the next
        // field's hash, with null counting as 0. Overflow simply wraps. Equal field values always
        // give the same result, which keeps this consistent with equals.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= (userGender == null) ? 0 : this.userGender.hashCode();
        h$ *= 1000003;
        h$ ^= (userProvince == null) ? 0 : this.userProvince.hashCode();
        h$ *= 1000003;
        h$ ^= (userAgeRange == null) ? 0 : this.userAgeRange.hashCode();
        h$ *= 1000003;
        h$ ^= (userUid == null) ? 0 : this.userUid.hashCode();
        h$ *= 1000003;
        h$ ^= (userLoggedIn == null) ? 0 : this.userLoggedIn.hashCode();
        h$ *= 1000003;
        h$ ^= (encryptedEmail == null) ? 0 : this.encryptedEmail.hashCode();
        h$ *= 1000003;
        // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
        h$ ^= hasProfilingConsent ? 1231 : 1237;
        return h$;
    }

    @Override
    public UserEventInfo.Builder toBuilder() {
        // The builder gets a copy of the current values, so editing it never changes this
        // immutable instance.
        return new Builder(this);
    }

    static final class Builder extends UserEventInfo.Builder {
        private String userGender;
        private String userProvince;
        private String userAgeRange;
        private String userUid;
        private String userLoggedIn;
        private String encryptedEmail;
        /**
         * Boxed so that null can mean "never set"; build() rejects that state.
         */
        private Boolean hasProfilingConsent;
        /**
         * Leaves every property null. UserEventInfo.builder() uses this constructor and presets
         * consent to false.
         */
        Builder() {
        }
        /**
         * Copies all seven properties, so calling build() straight away returns an instance equal
         * to the source.
         */
        private Builder(UserEventInfo source) {
            this.userGender = source.userGender();
            this.userProvince = source.userProvince();
            this.userAgeRange = source.userAgeRange();
            this.userUid = source.userUid();
            this.userLoggedIn = source.userLoggedIn();
            this.encryptedEmail = source.encryptedEmail();
            this.hasProfilingConsent = source.hasProfilingConsent();
        }
        @Override
        public UserEventInfo.Builder userGender(String userGender) {
            this.userGender = userGender;
            return this;
        }
        @Override
        public UserEventInfo.Builder userProvince(String userProvince) {
            this.userProvince = userProvince;
            return this;
        }
        @Override
        public UserEventInfo.Builder userAgeRange(String userAgeRange) {
            this.userAgeRange = userAgeRange;
            return this;
        }
        @Override
        public UserEventInfo.Builder userUid(String userUid) {
            this.userUid = userUid;
            return this;
        }
        @Override
        public UserEventInfo.Builder userLoggedIn(String userLoggedIn) {
            this.userLoggedIn = userLoggedIn;
            return this;
        }
        @Override
        public UserEventInfo.Builder encryptedEmail(String encryptedEmail) {
            this.encryptedEmail = encryptedEmail;
            return this;
        }
        @Override
        public UserEventInfo.Builder hasProfilingConsent(boolean hasProfilingConsent) {
            this.hasProfilingConsent = hasProfilingConsent;
            return this;
        }
        @Override
        public UserEventInfo build() {
            // Collects the names of unset required properties. Only the consent flag is required.
            // For example, new Builder().build() throws "Missing required properties:
            // hasProfilingConsent".
            String missing = "";
            if (this.hasProfilingConsent == null) {
                missing += " hasProfilingConsent";
            }
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            // The boxed consent value is unboxed here; the check above guarantees it is non-null.
            return new AutoValue_UserEventInfo(
                    this.userGender,
                    this.userProvince,
                    this.userAgeRange,
                    this.userUid,
                    this.userLoggedIn,
                    this.encryptedEmail,
                    this.hasProfilingConsent);
        }
    }

}
