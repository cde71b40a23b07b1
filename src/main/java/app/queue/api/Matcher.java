package app.queue.api;

import state.Collection2;

/**
 * Predicate over T that also carries the Collection2 contract.
 */
public interface Matcher<T> extends Collection2 {
    boolean matches(T t);
}
