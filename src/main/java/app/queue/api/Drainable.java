/*
 * Queue subtype that re-declares peek without changing its signature.
 */
package app.queue.api;

public interface Drainable<T> extends Queue<T> {
    @Override
    T peek();
}
