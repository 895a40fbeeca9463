// Stand-in for the sign-in token service behind TokenRefresher: there is no sign-in in this app,
// so every token request is refused.
package it.mediaset.lab.sdk;

import io.reactivex.Single;

import it.mediaset.lab.sdk.internal.auth.TokenState;

final class RefusingTokenRefresher implements TokenRefresher {

    @Override
    public Single<TokenState> getAnonymousToken() {
        return Single.error(new UnsupportedOperationException("no token service: no sign-in in this app"));
    }

    @Override
    public Single<TokenState> getLoggedInToken(String userUID, String personaId) {
        return getAnonymousToken();
    }
}
