/*
 * Reactive storage for one optional value of type T.
 */
package it.mediaset.lab.sdk.internal.auth;

import io.reactivex.Completable;
import io.reactivex.Observable;

import it.mediaset.lab.sdk.Optional;

interface UserStateStorage<T> {

    Observable<Optional<T>> readValue();

    Completable save(T value);
}
