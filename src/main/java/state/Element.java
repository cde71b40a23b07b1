package state;

/** A source that hands its value to each observer when it subscribes. */
public abstract class Element {
    protected abstract void onSubscribe(Subscription2 observer);

    public final void subscribe(Subscription2 observer) {
        onSubscribe(observer);
    }

    public static Element create(SubscribeAction action) {
        return new Element() {
            @Override
            protected void onSubscribe(Subscription2 observer) {
                action.subscribe(observer);
            }
        };
    }
}
