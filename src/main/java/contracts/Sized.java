package contracts;

/** A container that holds a number of items. */
public interface Sized {
}
