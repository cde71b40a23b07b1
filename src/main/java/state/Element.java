/*
 * Runs a subscription callback for each observer. create() wraps a SubscribeAction, so every
 * subscribe runs that action again, with the observer as its emitter.
 */
package state;

/** A source that hands its value to each observer when it subscribes. */
public abstract class Element {
    protected abstract void onSubscribe(ElementObserver observer);

    public final void subscribe(ElementObserver observer) {
        onSubscribe(observer);
    }

    public static Element create(SubscribeAction action) {
        return new Element() {
            @Override
            protected void onSubscribe(ElementObserver observer) {
                action.subscribe(observer);
            }
        };
    }
}
