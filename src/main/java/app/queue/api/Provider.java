/*
 * Source of Element values. The type parameter T does not appear in provide's signature.
 */
package app.queue.api;

import state.Element;

public interface Provider<T> {
    Element provide();
}
