package it.mediaset.lab.sdk.internal.auth;

import android.content.Context;

import androidx.core.util.Pair;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.BehaviorSubject;

import it.mediaset.lab.sdk.Optional;
import it.mediaset.lab.sdk.RTILabContextUpdater;
import it.mediaset.lab.sdk.UserEventException;
import it.mediaset.lab.sdk.internal.SyntheticUserInfo;

/**
 * Keeps the signed-in user's synthetic info with the time it was set. With no sign-in there is no
 * entitlement service to ask, so a fresh value is never available.
 */
class SyntheticUserInfoHandler {

    private final BehaviorSubject<Optional<Pair<SyntheticUserInfo, Long>>> subject = BehaviorSubject.createDefault(Optional.empty());

    SyntheticUserInfoHandler(Context context, RTILabContextUpdater contextUpdater, Completable clientIdStart) {
    }

    Single<SyntheticUserInfo> getSyntheticUserInfo(boolean invalidate) {
        Optional<Pair<SyntheticUserInfo, Long>> current = subject.getValue();
        if (!invalidate && current.isPresent()) {
            return Single.just(current.get().first);
        }
        return Single.error(new UserEventException(UserEventException.Category.MISSING_USER_INFO));
    }

    Completable updateSyntheticUserInfo(Optional<Pair<SyntheticUserInfo, Long>> syntheticUserInfo) {
        return Completable.fromAction(() -> subject.onNext(syntheticUserInfo));
    }

    Observable<Optional<Pair<SyntheticUserInfo, Long>>> syntheticUserInfo() {
        return subject;
    }
}
