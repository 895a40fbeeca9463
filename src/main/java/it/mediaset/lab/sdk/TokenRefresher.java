package it.mediaset.lab.sdk;

import io.reactivex.Single;

import it.mediaset.lab.sdk.internal.auth.TokenState;

/**
 * The service that issues the tokens TokenManager keeps.
 */
public interface TokenRefresher {

    Single<TokenState> getAnonymousToken();

    Single<TokenState> getLoggedInToken(String userUID, String personaId);
}
