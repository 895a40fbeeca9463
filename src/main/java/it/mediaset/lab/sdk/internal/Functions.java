/*
 * Holds a shared Rx Action that does nothing when it runs.
 */
package it.mediaset.lab.sdk.internal;

import io.reactivex.functions.Action;

public final class Functions {

    public static final Action EMPTY_ACTION = () -> {
    };

    private Functions() {
    }
}
