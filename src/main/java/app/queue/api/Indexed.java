/*
 * Queue that adds at(int), which maps an index to an int value.
 */
package app.queue.api;

public interface Indexed<T> extends Queue<T> {
    int at(int i);
}
