/*
 * Adapts the coroutines library's queue-based channel to the app's Channel type. The buffer checks
 * are tied to the subclass's "always" flags. sendConflated appends an element and then drops every
 * buffered element queued before it, handing each dropped one to the undelivered-element handler,
 * so at most one element waits.
 */
package app.channel.core;

import callbacks.ElementHandler;
import kotlinx.coroutines.internal.LockFreeLinkedListNode;

/**
 * The queue-based channel of kotlinx.coroutines as an app Channel; the buffer is never used when
 * both "always" flags are set, so the current flags follow them.
 */
public abstract class AbstractChannel<E> extends kotlinx.coroutines.channels.AbstractChannel<E> implements Channel<E> {

    public AbstractChannel(ElementHandler onUndeliveredElement) {
        super(onUndeliveredElement);
    }

    @Override
    protected boolean isBufferEmpty() {
        return isBufferAlwaysEmpty();
    }

    @Override
    protected boolean isBufferFull() {
        return isBufferAlwaysFull();
    }

    /**
     * Queues the element as the only pending one, dropping (as undelivered) those queued before
     * it. Returns null once queued, else the waiting receiver or the close token in its way.
     */
    protected Object sendConflated(E element) {
        Object result = sendBuffered(element);
        if (result == null) {
            // The tail is the node just appended, so the walk starts at the node before it and
            // leaves the new element alone.
            LockFreeLinkedListNode node = getQueue().getPrevNode().getPrevNode();
            // The walk stops at the first node that isn't a buffered send, such as a waiting
            // receiver or the queue head.
            while (node instanceof SendBuffered) {
                // The previous node is read before removal, so the walk can go on after this node
                // is unlinked.
                LockFreeLinkedListNode prev = node.getPrevNode();
                // The handler runs only when this call removed the node; a node that is already
                // gone, for example one taken by a receiver, is not reported twice.
                if (node.remove() && onUndeliveredElement != null) {
                    onUndeliveredElement.invoke(((SendBuffered<E>) node).element);
                }
                node = prev;
            }
        }
        return result;
    }
}
