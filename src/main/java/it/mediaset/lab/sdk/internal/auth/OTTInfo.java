/*
 * A mutable holder that a builder fills in place. Each builder setter writes directly into one
 * OTTInfo instance, and build hands back that same instance. Nothing here copies the list or
 * checks that fields were set, so unset fields read as null.
 */
package it.mediaset.lab.sdk.internal.auth;

import it.mediaset.lab.sdk.internal.Personas;
import it.mediaset.lab.sdk.internal.SyntheticUserInfo;

import java.util.List;

/**
 * The signed-in user's persona and entitlements on a TV device.
 */
public final class OTTInfo {

    private String personaId;
    private List<Personas> personasList;
    private Personas persona;
    private SyntheticUserInfo syntheticUserInfo;

    public static Builder builder() {
        return new Builder();
    }

    public String personaId() {
        return personaId;
    }

    public Personas persona() {
        return persona;
    }

    public SyntheticUserInfo syntheticUserInfo() {
        return syntheticUserInfo;
    }

    public static final class Builder {
        /**
         * The builder creates a single instance. Setters called after build therefore change
         * objects that were already returned: after b.build(), calling b.personaId("x") changes
         * the earlier result.
         */
        private final OTTInfo info = new OTTInfo();

        public Builder personaId(String personaId) {
            info.personaId = personaId;
            return this;
        }

        public Builder personasList(List<Personas> personasList) {
            info.personasList = personasList;
            return this;
        }

        public Builder persona(Personas persona) {
            info.persona = persona;
            return this;
        }

        public Builder syntheticUserInfo(SyntheticUserInfo syntheticUserInfo) {
            info.syntheticUserInfo = syntheticUserInfo;
            return this;
        }

        public OTTInfo build() {
            // Every call returns the same object, not a fresh one.
            return info;
        }
    }
}
