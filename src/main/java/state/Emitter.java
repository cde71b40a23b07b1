/*
 * The callbacks that an Element's subscribe action calls with its result.
 */
package state;

/** Receives the value of an Element, then its completion. */
public interface Emitter {
    void onSuccess(Object value);

    void onComplete();
}
