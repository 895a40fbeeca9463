/*
 * A checked exception that carries the reason a token failed, with the reason's name as its
 * message.
 */
package it.mediaset.lab.sdk.internal.auth;

public class TokenInvalidError extends Exception {

    private final TokenInvalidReason reason;

    public TokenInvalidError(TokenInvalidReason reason) {
        super(reason.name());
        this.reason = reason;
    }

    public TokenInvalidReason getReason() {
        return reason;
    }
}
