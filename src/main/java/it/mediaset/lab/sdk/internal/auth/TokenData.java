/*
 * An immutable token payload. toBuilder copies every field of an existing instance, and only the
 * persona can be replaced before build creates a new object.
 */
package it.mediaset.lab.sdk.internal.auth;

import it.mediaset.lab.sdk.internal.Personas;

import java.util.List;

/**
 * What the token service returns with a token. beTokenDuration is the expiry time in epoch
 * milliseconds.
 */
public final class TokenData {

    private final String sid;
    private final String beToken;
    /**
     * This is a boxed Long, so it can be null.
     */
    private final Long beTokenDuration;
    private final String personaId;
    private final List<Personas> personas;
    private final Personas persona;

    private TokenData(String sid, String beToken, Long beTokenDuration, String personaId, List<Personas> personas, Personas persona) {
        this.sid = sid;
        this.beToken = beToken;
        this.beTokenDuration = beTokenDuration;
        this.personaId = personaId;
        this.personas = personas;
        this.persona = persona;
    }

    public String sid() {
        return sid;
    }

    public String beToken() {
        return beToken;
    }

    public Long beTokenDuration() {
        return beTokenDuration;
    }

    public String personaId() {
        return personaId;
    }

    public List<Personas> personas() {
        return personas;
    }

    public Personas persona() {
        return persona;
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    public static final class Builder {
        private final TokenData source;
        private Personas persona;

        private Builder(TokenData source) {
            this.source = source;
            // The persona starts as the source's, so calling build without persona() gives a copy
            // whose fields are all the same as the source's.
            this.persona = source.persona;
        }

        public Builder persona(Personas persona) {
            this.persona = persona;
            return this;
        }

        public TokenData build() {
            // The personas list is passed by reference, so the new object and its source share the
            // same list.
            return new TokenData(source.sid, source.beToken, source.beTokenDuration, source.personaId, source.personas, persona);
        }
    }
}
