package state;

/** An observer of an Element. */
public interface Subscription2 extends Emitter {
}
