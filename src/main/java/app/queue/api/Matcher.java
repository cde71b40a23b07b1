package app.queue.api;

import state.CollectionMarker;

/**
 * Predicate over T that also carries the CollectionMarker contract.
 */
public interface Matcher<T> extends CollectionMarker {
    boolean matches(T t);
}
