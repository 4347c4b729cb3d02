package com.dalverix.aem.connector.core;

import java.util.Collection;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Small predicate combinators used to filter language copies.
 */
public final class Predicates {

    private Predicates() {
    }

    /**
     * True for values contained in the given collection.
     */
    public static <T> Predicate<T> in(final Collection<? extends T> target) {
        return target::contains;
    }

    public static <T> Predicate<T> not(final Predicate<T> predicate) {
        return predicate.negate();
    }

    /**
     * Null-safe equality with the given value.
     */
    public static <T> Predicate<T> equalTo(final T value) {
        return input -> Objects.equals(value, input);
    }

    /**
     * Applies the function first and tests its result, i.e. {@code x -> predicate.test(function.apply(x))}.
     */
    public static <T, V> Predicate<T> compose(final Predicate<V> predicate, final Function<T, ? extends V> function) {
        return input -> predicate.test(function.apply(input));
    }
}
