/*
 * An immutable token record that pairs a client id and a user id with their token data. Equality
 * and hashing use all three fields.
 */
package it.mediaset.lab.sdk.internal.auth;

import java.util.Objects;

/**
 * A token of this device (clientId) or of a signed-in user (userUID).
 */
public final class TokenState {

    private final String clientId;
    private final String userUID;
    private final TokenData tokenData;

    private TokenState(String clientId, String userUID, TokenData tokenData) {
        this.clientId = clientId;
        this.userUID = userUID;
        this.tokenData = tokenData;
    }

    public static TokenState create(String clientId, String userUID, TokenData tokenData) {
        return new TokenState(clientId, userUID, tokenData);
    }

    public String clientId() {
        return clientId;
    }

    public String userUID() {
        return userUID;
    }

    public TokenData tokenData() {
        return tokenData;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TokenState)) {
            return false;
        }
        TokenState that = (TokenState) o;
        // Objects.equals treats two nulls as equal. So two anonymous states with a null userUID
        // match when their other fields match.
        return Objects.equals(clientId, that.clientId) && Objects.equals(userUID, that.userUID)
                && Objects.equals(tokenData, that.tokenData);
    }

    @Override
    public int hashCode() {
        // This hashes the same three fields that equals compares, which keeps the two consistent.
        return Objects.hash(clientId, userUID, tokenData);
    }
}
