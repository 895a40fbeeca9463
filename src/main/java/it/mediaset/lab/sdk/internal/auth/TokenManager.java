/*
 * Keeps the SDK's current auth token state in a BehaviorSubject and fetches new tokens through a
 * TokenRefresher when the state is missing or fails its checks. At construction the stored state
 * is read on an io thread and published. From then on, each present state pushed to the subject is
 * written back to storage. ensureToken serializes refresh work under a lock so that callers share
 * one cached request, and updateToken waits for the first disk read before replacing the state and
 * re-ensuring a token. Checks differ by kind: a state with a user UID is treated as logged in, and
 * one with only a client id as anonymous.
 */
package it.mediaset.lab.sdk.internal.auth;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.CompletableSubject;

import it.mediaset.lab.sdk.Optional;
import it.mediaset.lab.sdk.RTILabContextUpdater;
import it.mediaset.lab.sdk.RTILabSDK;
import it.mediaset.lab.sdk.TokenRefresher;
import it.mediaset.lab.sdk.internal.Functions;
import it.mediaset.lab.sdk.internal.Personas;
import it.mediaset.lab.sdk.internal.Util;

public class TokenManager {
    private final static String TAG = TokenManager.class.getName();

    /**
     * Completes once the initial disk read terminates, on success or error; updateToken chains on
     * it so a late stored value cannot overwrite a newer one.
     */
    private final CompletableSubject readFromDiskRunningSubject = CompletableSubject.create();
    private final Object ensureTokenLock = new Object();
    private final Context context;

    /**
     * The shared cached refresh task; while non-null, callers passing no lastState join it instead
     * of starting a new request.
     */
    private Single<TokenState> ensureTokenRunning;
    /**
     * Incremented for each new task so that only the most recent task may clear ensureTokenRunning
     * when it ends.
     */
    private int ensureTokenVersion;
    private final UserStateStorage<TokenState> tokenStorage;
    private final RTILabContextUpdater contextUpdater;
    private final Completable tokenRefresherReady;

    /**
     * Each emission pairs the token state with an optional invalid-token error; both sides may be
     * empty.
     */
    private final BehaviorSubject<Pair<Optional<TokenState>, Optional<TokenInvalidError>>> currentTokenStateSubject = BehaviorSubject.create();

    TokenManager(Context context, RTILabContextUpdater contextUpdater, Completable tokenRefresherReady) {
        this.context = context;
        this.tokenStorage = new SharedPrefsTokenStateStorage(context, "ovp-auth");
        this.contextUpdater = contextUpdater;
        this.tokenRefresherReady = tokenRefresherReady;

        // The read runs on io and results are handled on the main thread; errors are only logged.
        readTokenState()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(() -> {
                    // Completes on either outcome, so updateToken never waits forever even if
                    // storage fails.
                    readFromDiskRunningSubject.onComplete();
                    Log.d(TAG, "readToken state from disk terminated");
                })
                .subscribe(() -> Log.d(TAG, "readToken state from disk complete"), e -> Log.e(TAG, "read token state from disk error: ", e));
    }

    BehaviorSubject<Pair<Optional<TokenState>, Optional<TokenInvalidError>>> tokenState() {
        return currentTokenStateSubject;
    }

    private Completable readTokenState() {
        // Only the first stored value is used; an empty source turns into an error.
        return tokenStorage.readValue()
                .firstOrError()
                .doAfterTerminate(() -> currentTokenStateSubject.map(p -> p.first)
                        .observeOn(Schedulers.io())
                        .filter(Optional::isPresent)
                        .flatMapCompletable(
                                tokenState -> tokenStorage.save(tokenState.get()).onErrorComplete(e -> {
                                    // Errors are swallowed per save so one failed write does not
                                    // end the saving stream.
                                    Log.e(TAG, "failed to save new token state",e);
                                    return true;
                                }))
                        .subscribe(Functions.EMPTY_ACTION, e -> Log.e(TAG, "token observer for saving failed", e)))
                .flatMapCompletable(stateOpt -> {
                    Completable continuation = Completable.complete();
                    TokenInvalidError tokenErr = null;
                    if (stateOpt.isPresent()) {
                        TokenState state = stateOpt.get();

                        TokenCheckResult checkResult = check(state);

                        if (!checkResult.isValid()) {
                            Log.d(TAG, "readToken from disk but is not valid reason: " + checkResult.error().getReason());

                            // Only a logged-in state missing its token data is reported as an
                            // error; other invalid reasons just trigger a silent refresh.
                            if (state.userUID() != null && checkResult.error() != null && checkResult.error().getReason() == TokenInvalidReason.MISSING_TOKEN_DATA) {
                                tokenErr = checkResult.error();
                            }

                            // Runs after the dispatch below, so ensureToken sees the stored state
                            // as current and refreshes from it.
                            continuation = ensureToken(null).ignoreElement();
                        }
                    }

                    // Errors are dropped so a failed refresh does not fail the read.
                    return dispatchToken(stateOpt, Optional.ofNullable(tokenErr)).andThen(continuation).onErrorComplete();
                });
    }

    /**
     * Joins or starts a refresh. For example, two calls with null while nothing is running share
     * one cached Single. A call with a non-null lastState always creates a new task, queued after
     * any task already running.
     */
    Single<TokenState> ensureToken(@Nullable TokenState lastState) {
        return Single.defer(() -> {
            synchronized (ensureTokenLock) {
                if (ensureTokenRunning == null || lastState != null) {

                    int thisTaskVersion = ++ensureTokenVersion;
                    Single<TokenState> ensureTokenTask = ensureTokenInternal(lastState)
                            .doAfterTerminate(() -> {
                                synchronized (ensureTokenLock) {
                                    // An older task ending must not clear a newer task that was
                                    // chained in after it.
                                    if (thisTaskVersion == ensureTokenVersion) {
                                        ensureTokenRunning = null;
                                    }
                                }
                            })
                            .cache();

                    if (ensureTokenRunning == null) {
                        ensureTokenRunning = ensureTokenTask;
                    } else {
                        // Waits for the previous task to finish, ignoring its result or error,
                        // then runs the new one.
                        ensureTokenRunning = ensureTokenRunning.ignoreElement().onErrorComplete().andThen(ensureTokenTask);
                    }
                }
                return ensureTokenRunning;
            }
        });
    }

    /**
     * Decides the refresh path. With no current state it fetches an anonymous token. A valid state
     * that differs from lastState is returned as is, so passing the current state forces a refresh
     * even if it passes the checks. A state without a user UID goes anonymous; otherwise a
     * logged-in refresh is done with the persona id. The thrown exception becomes an error of the
     * deferred Single.
     */
    private Single<TokenState> ensureTokenInternal(TokenState lastState) throws Exception {
        TokenState currentToken = getCurrentToken();

        if (currentToken == null) {
            return getAnonymousToken();
        }

        boolean isSame = lastState != null && currentToken.equals(lastState);
        TokenCheckResult tokenCheckResult = check(currentToken);

        if (tokenCheckResult.isValid() && !isSame) {
            return Single.just(currentToken);
        }

        if (currentToken.userUID() == null) {
            return getAnonymousToken();
        }

        if (currentToken.tokenData() == null || TextUtils.isEmpty(currentToken.tokenData().personaId())) {
            throw new Exception("Unable to refresh token: missing params");
        }

        return getLoggedInToken(currentToken.userUID(), currentToken.tokenData().personaId());
    }

    /**
     * Publishes the state with the error side cleared.
     */
    private Completable dispatchToken(Optional<TokenState> tokenState) {
        return Completable.fromRunnable(() -> {
            currentTokenStateSubject.onNext(Pair.create(tokenState, Optional.empty()));
        });
    }

    private Completable dispatchToken(Optional<TokenState> tokenState, Optional<TokenInvalidError> error) {
        return Completable.fromRunnable(() -> {
            currentTokenStateSubject.onNext(Pair.create(tokenState, error));
        });
    }

    private Single<TokenState> getAnonymousToken() {
        return doTokenRequest(getTokenRefresher().flatMap(TokenRefresher::getAnonymousToken));
    }

    private Single<TokenState> getLoggedInToken(String userUID, String personaId) {
        return doTokenRequest(getTokenRefresher().flatMap(tokenRefresher -> tokenRefresher.getLoggedInToken(userUID, personaId)));
    }

    /**
     * Waits for tokenRefresherReady before asking the context updater for the refresher.
     */
    private Single<TokenRefresher> getTokenRefresher() {
        return tokenRefresherReady.andThen(Single.fromCallable(contextUpdater::getTokenRefresher));
    }

    /**
     * Publishing the new token also gets it saved by the storage observer.
     */
    private Single<TokenState> doTokenRequest(Single<TokenState> request) {
        return request.doOnSuccess(newToken -> {
            currentTokenStateSubject.onNext(Pair.create(Optional.of(newToken), Optional.empty()));
        });
    }

    /**
     * Returns null when the subject has no value or holds an empty state.
     */
    private TokenState getCurrentToken() {
        return currentTokenStateSubject.hasValue()
                && currentTokenStateSubject.getValue() != null
                && currentTokenStateSubject.getValue().first != null
                ? currentTokenStateSubject.getValue().first.orElse(null) : null;
    }

    // todo perchè mettere altro logica di updateToken in doUpdateToken?
    private Completable doUpdateToken(final TokenState newState) {
        // A null newState is accepted and means the current state should be dropped.
        if (newState == null || check(newState).isValid()) {
            TokenState currentState = getCurrentToken();

            if (newState == null && currentState != null && currentState.clientId() != null) {
                RTILabSDK.Context rtiLabContext = RTILabSDK.getRTILabContext();
                // Blocks the calling thread until the device id is available.
                String deviceId = rtiLabContext.deviceId().blockingGet();

                // A current state whose client id matches this device is kept instead of being
                // cleared.
                if (currentState.clientId().equals(deviceId)) {
                    return Completable.complete();
                }
            }

            // A null state is published as an empty Optional; the ensureToken in updateToken then
            // fetches an anonymous token.
            return dispatchToken(Optional.ofNullable(newState));
        } else {
            return Completable.error(new Exception("updateToken error: token not valid"));
        }
    }

    /**
     * Replaces only the persona in the current token data and publishes the result, leaving client
     * id and user UID unchanged; it does nothing without a state or token data.
     */
    void updatePersona(Personas persona) {
        TokenState lastState = getCurrentToken();
        if (lastState == null || lastState.tokenData() == null) {
            return;
        }
        TokenData newData = lastState.tokenData().toBuilder().persona(persona).build();
        TokenState newState = TokenState.create(lastState.clientId(), lastState.userUID(), newData);
        currentTokenStateSubject.onNext(Pair.create(Optional.ofNullable(newState), Optional.empty()));
    }

    /**
     * If newState is null, the current logged user token state will be removed and replaced with an anonymous token
     */
    public Completable updateToken(final TokenState newState) {
        // Updates wait for the disk read so that a stored state cannot overwrite a newer one
        // passed in here. A state that fails its check ends the update with that error.
        return Completable.defer(() -> readFromDiskRunningSubject.doOnComplete(() -> Log.d(TAG, "subject read token from disk complete"))
                .andThen(doUpdateToken(newState)).andThen(ensureToken(null).ignoreElement().onErrorComplete()));
    }

    /**
     * A state with neither a user UID nor a client id is always invalid.
     */
    private TokenCheckResult check(TokenState tokenState) {
        if (tokenState.userUID() != null) {
            return checkLoggedToken(tokenState);
        } else if (tokenState.clientId() != null) {
            return checkAnonymousToken(tokenState);
        }

        return TokenCheckResult.invalid(TokenInvalidReason.UNKNOWN);
    }

    /**
     * Checks run in order and the first failing reason is returned, so data lacking both sid and
     * backend token reports MISSING_SID.
     */
    private TokenCheckResult checkTokenData(TokenData tokenData) {
        if (tokenData == null) {
            return TokenCheckResult.invalid(TokenInvalidReason.MISSING_TOKEN_DATA);
        } else if (TextUtils.isEmpty(tokenData.sid())) {
            return TokenCheckResult.invalid(TokenInvalidReason.MISSING_SID);
        } else if (TextUtils.isEmpty(tokenData.beToken())) {
            return TokenCheckResult.invalid(TokenInvalidReason.MISSING_BE_TOKEN);
        }

        return TokenCheckResult.valid();
    }

    private TokenCheckResult checkAnonymousToken(TokenState anonymousToken) {
        TokenCheckResult tokenDataCheck = checkTokenData(anonymousToken.tokenData());

        if (!tokenDataCheck.isValid()) {
            return tokenDataCheck;
        }

        RTILabSDK.Context rtiLabContext = RTILabSDK.getRTILabContext();
        // Blocks until the device id is available; an anonymous token is valid only for the device
        // it was issued to.
        String deviceId = rtiLabContext.deviceId().blockingGet();

        if (anonymousToken.clientId() != null && anonymousToken.clientId().equals(deviceId)) {
            return TokenCheckResult.valid();
        }

        return TokenCheckResult.invalid(TokenInvalidReason.INVALID_CLIENT_ID);
    }

    TokenCheckResult checkLoggedToken(TokenState loggedToken) {
        TokenCheckResult tokenDataCheck = checkTokenData(loggedToken.tokenData());

        if (!tokenDataCheck.isValid()) {
            return tokenDataCheck;
        }

        // The duration field is compared with the current epoch milliseconds, so it acts as an
        // expiry instant; a value below the current time yields EXPIRED.
        if (Util.getLong(loggedToken.tokenData().beTokenDuration()) < System.currentTimeMillis()) {
            return TokenCheckResult.invalid(TokenInvalidReason.EXPIRED);
        }

        if (TextUtils.isEmpty(loggedToken.tokenData().personaId())) {
            return TokenCheckResult.invalid(TokenInvalidReason.MISSING_PERSONA_ID);
        }

        if (loggedToken.tokenData().persona() == null) {
            return TokenCheckResult.invalid(TokenInvalidReason.MISSING_PERSONA);
        }

        // Both a null list and an empty list of personas are rejected.
        if (loggedToken.tokenData().personas() == null || loggedToken.tokenData().personas().isEmpty()) {
            return TokenCheckResult.invalid(TokenInvalidReason.EMPTY_PERSONAS_LIST);
        }

        return TokenCheckResult.valid();
    }
}
