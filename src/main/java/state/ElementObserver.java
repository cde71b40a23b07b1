package state;

/** An observer of an Element. */
public interface ElementObserver extends Emitter {
}
