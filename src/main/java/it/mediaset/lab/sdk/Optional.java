/*
 * One shared EMPTY stands for absence for every T. of() rejects null, while ofNullable() maps null
 * to EMPTY. equals and hashCode compare the wrapped values, so two instances wrapping equal values
 * are equal.
 */
package it.mediaset.lab.sdk;

import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * A value that may be absent, for RxJava 2 streams, which cannot carry null.
 */
public final class Optional<T> {

    private static final Optional<?> EMPTY = new Optional<>(null);

    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        // The unchecked cast is sound because EMPTY holds no value of any type.
        return (Optional<T>) EMPTY;
    }

    public static <T> Optional<T> of(T value) {
        return new Optional<>(Objects.requireNonNull(value));
    }

    public static <T> Optional<T> ofNullable(T value) {
        return value == null ? empty() : new Optional<>(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }

    @Override
    public boolean equals(Object o) {
        // Two empties are equal, because Objects.equals(null, null) is true.
        return o instanceof Optional && Objects.equals(value, ((Optional<?>) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }
}
