/*
 * The outcome of a token check. It is valid when it holds no error; otherwise it holds a
 * TokenInvalidError made from the reason.
 */
package it.mediaset.lab.sdk.internal.auth;

public final class TokenCheckResult {

    /**
     * Every valid result is this one shared instance.
     */
    private static final TokenCheckResult VALID = new TokenCheckResult(null);

    private final TokenInvalidError error;

    private TokenCheckResult(TokenInvalidError error) {
        this.error = error;
    }

    public static TokenCheckResult valid() {
        return VALID;
    }

    public static TokenCheckResult invalid(TokenInvalidReason reason) {
        return new TokenCheckResult(new TokenInvalidError(reason));
    }

    public boolean isValid() {
        return error == null;
    }

    public TokenInvalidError error() {
        return error;
    }
}
