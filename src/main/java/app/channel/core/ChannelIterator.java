/*
 * Iterator over a channel. hasNext follows Kotlin's compiled suspend convention: it takes a
 * Continuation and returns either a Boolean or the suspension marker.
 */
package app.channel.core;

import kotlin.coroutines.Continuation;

public interface ChannelIterator<E> {
    Object hasNext(Continuation<? super Boolean> continuation);

    E next();
}
