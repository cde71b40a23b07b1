/*
 * Indexed queue that also carries the Sized contract, with no members of its own.
 */
package app.queue.api;

import contracts.Sized;

public interface CountableIndexed<T> extends Indexed<T>, Sized {
}
