/*
 * Abstract lock-free list node for a waiting receiver. Subclasses supply the value to hand over,
 * the two-step resume that answers a PrepareOp with a Symbol, and completion; onCancelled does
 * nothing unless overridden.
 */
package app.channel.core;

import kotlinx.coroutines.internal.LockFreeLinkedListNode;
import kotlinx.coroutines.internal.Symbol;

public abstract class AbstractReceiveElement  extends LockFreeLinkedListNode {

    public abstract Object getReceiveResult();

    public abstract Symbol tryResumeReceive(LockFreeLinkedListNode.PrepareOp prepareOp);

    public abstract void completeReceive();

    public void onCancelled(){
    }
}
