/*
 * Has a single method, so Element.create can take a lambda.
 */
package state;

/** The work an Element runs for each observer that subscribes. */
public interface SubscribeAction {
    void subscribe(Emitter emitter);
}
