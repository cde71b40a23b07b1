/*
 * Minimal queue contract: clear, peek, membership and emptiness checks, with no method for adding
 * elements.
 */
package app.queue.api;

public interface Queue<T> {
    void clear();

    T peek();

    boolean contains(T t);

    boolean isEmpty();
}
