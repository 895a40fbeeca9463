/*
 * Turns account events and token state into user events, user signatures and OTT info streams, and
 * drives token updates. The constructor pairs each account event with the latest token state,
 * filters the pairs, and dispatches a UserEvent through userSubject and a signature through
 * userSignatureSubject. updateToken validates and stores a token through TokenManager, then
 * refreshes or resets synthetic user info, falling back to an anonymous event on failure. ottInfo
 * combines token state with synthetic user info. The synthetic-info handler exists only in OTT
 * contexts, so every path that uses it checks for null first.
 */
package it.mediaset.lab.sdk.internal.auth;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.util.Pair;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.BehaviorSubject;

import it.mediaset.lab.sdk.AccountEvent;
import it.mediaset.lab.sdk.Optional;
import it.mediaset.lab.sdk.RTILabContextUpdater;
import it.mediaset.lab.sdk.SdkUtils;
import it.mediaset.lab.sdk.UserEvent;
import it.mediaset.lab.sdk.UserEventException;
import it.mediaset.lab.sdk.UserSignature;
import it.mediaset.lab.sdk.internal.Personas;
import it.mediaset.lab.sdk.internal.SyntheticUserInfo;

public class AuthUserInfoManager {


    private final static String TAG = AuthUserInfoManager.class.getName();


    /**
     * Holds the last dispatched user event; isDistinct reads its current value to drop repeats.
     */
    private final BehaviorSubject<UserEvent> userSubject;
    private final BehaviorSubject<Optional<UserSignature>> userSignatureSubject;
    /**
     * Read by the userSignature filter at delivery time and toggled by dispatchUserEvent; it is
     * volatile so the filter sees changes made on the dispatching thread.
     */
    private volatile boolean userSignatureSubjectEnabled;
    private final TokenManager tokenManager;
    private final Context context;
    /**
     * Null unless the context is OTT.
     */
    private SyntheticUserInfoHandler syntheticUserInfoHandler;

    public AuthUserInfoManager(Context context,
                               RTILabContextUpdater contextUpdater,
                               Completable clientIdStart,
                               Observable<AccountEvent> accountEvents) {

        this.context = context;
        userSubject = BehaviorSubject.create();
        userSignatureSubject = BehaviorSubject.create();
        userSignatureSubjectEnabled = true;
        tokenManager = new TokenManager(context, contextUpdater, clientIdStart);
        if (SdkUtils.isOtt(context)) {
            syntheticUserInfoHandler = new SyntheticUserInfoHandler(context, contextUpdater, clientIdStart);
        }
        // withLatestFrom drops account events that arrive before tokenState has emitted, and pairs
        // each later event with the newest (token, error) pair.
        accountEvents.withLatestFrom(tokenManager.tokenState(), Pair::create)
                .takeUntil(pair -> {
                    boolean b = false;
                    if (pair.second.first.isPresent() && pair.second.first.get().userUID() != null ) {
                        TokenCheckResult tokenCheckResult = tokenManager.checkLoggedToken(pair.second.first.get());
                        b = tokenCheckResult.error() != null &&
                            tokenCheckResult.error().getReason() != null &&
                            tokenCheckResult.error().getReason() == TokenInvalidReason.EXPIRED;
                    }
                    return b;
                })
                .repeatWhen(completed -> tokenManager.tokenState()
                        .filter(tokenStateOptional -> tokenStateOptional.first.isPresent())
                        .map(tokenStateOptional -> tokenStateOptional.first.get())
                        .filter(tokenState -> {
                            boolean b = true;
                            if (tokenState.userUID() != null) {
                                TokenCheckResult tokenCheckResult = tokenManager.checkLoggedToken(tokenState);
                                if (tokenCheckResult.error() != null &&
                                        tokenCheckResult.error().getReason() != null &&
                                        tokenCheckResult.error().getReason() == TokenInvalidReason.EXPIRED) {
                                    b = false;
                                } else {
                                    b = true;
                                }
                            }
                            return b;
                        })
                )
                .filter(pair -> {
                    AccountEvent accountEvent = pair.first;
                    if (accountEvent == null) {
                        return false;
                    }

                    if (accountEvent.state() == AccountEvent.State.ANONYMOUS) {
                        return true;
                    }

                    Pair<Optional<TokenState>, Optional<TokenInvalidError>> value = pair.second;
                    if (value == null) {
                        return false;
                    }

                    Optional<TokenState> tokenState = value.first;
                    Optional<TokenInvalidError> tokenError = value.second;
                    if (tokenError != null && tokenError.isPresent()) {
                        return true;
                    }

                    if (tokenState != null && tokenState.isPresent()) {
                        if (isInconsistent(accountEvent, tokenState.get())) {
                            return true;
                        }

                        TokenCheckResult checkResult = tokenManager.checkLoggedToken(tokenState.get());
                        return checkResult.isValid();
                    }

                    return false;
                })
                .subscribe(pair -> {
                    final AccountEvent accountEvent = pair.first;
                    final Pair<Optional<TokenState>, Optional<TokenInvalidError>> value = pair.second;
                    final Optional<TokenInvalidError> tokenError = value != null? value.second : null;
                    TokenState tokenState = null;

                    if (accountEvent != null) {
                        // Any account state other than ANONYMOUS maps to LOGGED_IN.
                        final UserEvent.State userState = accountEvent.state() == AccountEvent.State.ANONYMOUS ? UserEvent.State.ANONYMOUS : UserEvent.State.LOGGED_IN;
                        final boolean isTokenErrorPresent = tokenError != null && tokenError.isPresent();
                        final UserEvent userEvent;
                        if (value!= null) {
                            if (value.first != null) {
                                tokenState = value.first.orElse(null);
                            }
                        }
                        // A token error or an inconsistent token yields TOKEN_OLD instead
                        // of the profile signature.
                        if (!isTokenErrorPresent && !isInconsistent(accountEvent, tokenState)) {
                            userEvent = UserEvent.create(userState, accountEvent.profile(), accountEvent.lastProfileChangedSignature());
                        } else {
                            UserEventException tokenOld = new UserEventException(UserEventException.Category.TOKEN_OLD);
                            userEvent = UserEvent.create(userState, accountEvent.profile(), tokenOld);
                        }
                        dispatchUserEvent(userEvent);
                    }
                }, throwable -> {
                    // An error terminates this subscription, so account events after it are no
                    // longer handled.
                    Log.d(TAG, "AuthUserInfoManager error: ", throwable);
                });

    }

    /**
     * As a BehaviorSubject, it replays the last user event to each new subscriber.
     */
    public Observable<UserEvent> user() {
        return userSubject;
    }

    public Observable<Optional<UserSignature>> userSignature() {
        // The flag is checked on each delivery, so while dispatchUserEvent has it off, a new
        // subscriber gets no replay of the previous signature.
        return userSignatureSubject.filter(v -> userSignatureSubjectEnabled);
    }

    public Single<SyntheticUserInfo> getSyntheticUserInfo(boolean invalidate) {
        if (syntheticUserInfoHandler == null) {
            // Non-OTT contexts have no handler and get an error Single instead.
            return Single.error(new Exception("Synthetic user info not supported"));
        }
        return syntheticUserInfoHandler.getSyntheticUserInfo(invalidate);
    }

    public Single<TokenState> tokenState(TokenState personaToUse) {
        return tokenManager.ensureToken(personaToUse);
    }

    /**
     * Fails with TOKEN_INVALID, carrying the check error, when the token is not valid; otherwise
     * it completes.
     */
    private Completable check(TokenState tokenState) {
        return Completable.fromCallable(() -> {
            TokenCheckResult checkResult = tokenManager.checkLoggedToken(tokenState);
            if (!checkResult.isValid()) {
                throw new UserEventException(UserEventException.Category.TOKEN_INVALID, checkResult.error());
            }
            return Completable.complete();
        });
    }

    /**
     * Three cases: null clears the stored token and resets synthetic info; a token without a
     * userUID is stored directly; a logged-in token is checked, stored, and followed by a fresh
     * synthetic-info fetch.
     */
    public Completable updateToken(TokenState tokenState) {
        if (tokenState != null) {
            if (tokenState.userUID() != null) {
                return check(tokenState)
                        .andThen(tokenManager.updateToken(tokenState))
                        .andThen(getFreshSyntheticUserInfo())
                        .onErrorResumeNext(throwable -> {
                            return tokenManager.updateToken(null)
                                    .andThen(Completable.fromRunnable(() -> {
                                        UserEventException ex = throwable instanceof UserEventException ? ((UserEventException)throwable) : new UserEventException(UserEventException.Category.MISSING_USER_INFO, throwable);
                                        dispatchUserEvent(UserEvent.create(UserEvent.State.ANONYMOUS, ex));
                                    }))
                                    .andThen(Completable.error(throwable));
                                }

                        );
            } else {
                return tokenManager.updateToken(tokenState);
            }
        } else {
            return tokenManager.updateToken(null)
                    .andThen(resetSyntheticUserInfo());
        }
    }

    private Completable getFreshSyntheticUserInfo() {
        if (syntheticUserInfoHandler == null) {
            return Completable.complete();
        }
        // Forces a refetch with invalidate set to true and discards the value, so only its success
        // or failure matters here.
        return syntheticUserInfoHandler.getSyntheticUserInfo(true).ignoreElement();
    }

    private Completable resetSyntheticUserInfo() {
        if (syntheticUserInfoHandler == null) {
            return Completable.complete();
        }
        return syntheticUserInfoHandler.updateSyntheticUserInfo(Optional.empty());
    }


    public Observable<OTTInfo> ottInfo() {

        Observable<Optional<Pair<SyntheticUserInfo, Long>>> synthUserInfoObservable;
        if (syntheticUserInfoHandler != null) {
            synthUserInfoObservable = syntheticUserInfoHandler.syntheticUserInfo();
        } else {
            // Non-OTT contexts use a single empty value so that combineLatest can still emit.
            synthUserInfoObservable = Observable.just(Optional.empty());
        }

        // Emits only after both sources have emitted, and token pairs without a token are skipped.
        // distinctUntilChanged suppresses an OTTInfo that compare reports equal to the previous
        // one.
        return Observable.combineLatest(tokenManager.tokenState()
                .map(pair -> pair.first)
                .filter(Optional::isPresent)
                ,
                synthUserInfoObservable,
                this::buildOTTInfo)
                .distinctUntilChanged((previous, current) -> compare(previous, current));
    }

    public void updatePersona(Personas persona) {
        tokenManager.updatePersona(persona);
    }

    private OTTInfo buildOTTInfo(Optional<TokenState> tokenState, Optional<Pair<SyntheticUserInfo, Long>> synthInfo) {
        final OTTInfo.Builder ottInfoBuilder = OTTInfo.builder();
        // Fields are filled only for a present user token (clientId null) and, in OTT contexts,
        // only once synthetic info is present. For example, an OTT context with empty synthetic
        // info yields an empty OTTInfo.
        if (tokenState.isPresent() &&
                tokenState.get().clientId() == null &&
                (synthInfo.isPresent() || !SdkUtils.isOtt(context))) {
            // Persona fields need both a userUID and token data.
            if (tokenState.get().userUID() != null && tokenState.get().tokenData() != null) {
                ottInfoBuilder.personaId(tokenState.get().tokenData().personaId())
                        .personasList(tokenState.get().tokenData().personas())
                        .persona(tokenState.get().tokenData().persona());
                if (synthInfo.isPresent()) {
                    ottInfoBuilder.syntheticUserInfo(synthInfo.get().first);
                }
            }
        }
        return ottInfoBuilder.build();
    }

    private void dispatchUserEvent(UserEvent userEvent) {
        // Only events that differ from the current userSubject value are emitted to user
        // subscribers.
        if (isDistinct(userEvent)) {
            userSignatureSubjectEnabled = false; // Disable before "user" emit, to apply before notification
            userSubject.onNext(userEvent);
        }

        // Signal user signature, at each user event
        userSignatureSubjectEnabled = true;
        userSignatureSubject.onNext(Optional.ofNullable(userEvent.lastProfileChangedSignature()));
    }

    /**
     * Returns true when the values count as equal: personas are equal or both null; personaIds
     * match ignoring case when both are non-empty, and are otherwise both null; synthetic info is
     * equal or both null. Two empty personaIds fall through to the null check and count as
     * different.
     */
    private boolean compare(OTTInfo previous, OTTInfo current) {

        if (current.persona() != null && previous.persona() != null) {
            if (!current.persona().equals(previous.persona())) {
                return false;
            }
        } else if (current.persona() != null || previous.persona() != null) {
            return false;
        }

        if (!TextUtils.isEmpty(current.personaId()) && !TextUtils.isEmpty(previous.personaId())) {
            if (!current.personaId().equalsIgnoreCase(previous.personaId())) {
                return false;
            }
        } else if (current.personaId() != null || previous.personaId() != null) {
            return false;
        }

        if (current.syntheticUserInfo() != null && previous.syntheticUserInfo() != null) {
            return current.syntheticUserInfo().equals(previous.syntheticUserInfo());
        }
        return current.syntheticUserInfo() == null && previous.syntheticUserInfo() == null;
    }

    private boolean isDistinct(UserEvent userEvent) {
        // An event is distinct when there is no previous event, the state differs, a non-null
        // previous profile differs, or the error is a different object. Errors compare by
        // reference, so each newly created TOKEN_OLD exception makes its event distinct.
        UserEvent oldValue = userSubject.getValue();
        return oldValue == null ||
                (oldValue.state() != userEvent.state()) ||
                (oldValue.profile() != null && !oldValue.profile().equals(userEvent.profile())) ||
                (oldValue.error() != userEvent.error());
    }

    private boolean isInconsistent(AccountEvent accountEvent, TokenState tokenState) {
        // Inconsistent when there is no token, when a logged-in account has a token without a
        // userUID, or when an anonymous account has a token without a clientId.
        return tokenState == null ||
                (accountEvent.state() == AccountEvent.State.LOGGED_IN && tokenState.userUID() == null) ||
                (accountEvent.state() == AccountEvent.State.ANONYMOUS && tokenState.clientId() == null);
    }
}
