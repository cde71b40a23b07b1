/*
 * Indexed queue that also carries the Countable contract, with no members of its own.
 */
package app.queue.api;

import presence.Countable;

public interface CountableQueue<T> extends Indexed<T>, Countable {
}
