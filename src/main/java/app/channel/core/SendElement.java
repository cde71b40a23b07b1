/*
 * Contract for a pending send in the channel's lock-free lists: a two-step resume against a
 * PrepareOp, an offer result, and completion with a value.
 */
package app.channel.core;

import kotlinx.coroutines.internal.LockFreeLinkedListNode;
import kotlinx.coroutines.internal.Symbol;

public interface SendElement {
    void complete(Object obj);

    Object getOfferResult();

    Symbol tryResumeSend(Object obj, LockFreeLinkedListNode.PrepareOp prepareOp);
}
