/*
 * Saves one TokenState as Gson JSON under a single key, in a private preferences file named by the
 * caller. Reads and writes run only when subscribed.
 */
package it.mediaset.lab.sdk.internal.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import io.reactivex.Completable;
import io.reactivex.Observable;

import it.mediaset.lab.sdk.Optional;

/**
 * Keeps the token state as JSON in the named preferences file.
 */
class SharedPrefsTokenStateStorage implements UserStateStorage<TokenState> {

    private static final String KEY = "token_state";

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    SharedPrefsTokenStateStorage(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Override
    public Observable<Optional<TokenState>> readValue() {
        // With nothing saved, getString returns null and Gson turns that into null, which gives an
        // empty Optional. Each subscription emits one value.
        return Observable.fromCallable(() -> Optional.ofNullable(gson.fromJson(prefs.getString(KEY, null), TokenState.class)));
    }

    @Override
    public Completable save(TokenState value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so this completes before the disk write finishes.
        return Completable.fromAction(() -> prefs.edit().putString(KEY, gson.toJson(value)).apply());
    }
}
