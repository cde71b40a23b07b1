/*
 * Holds one key constant; because the class is abstract, it is never instantiated directly.
 */
package ib;

/** Field names of a message entry in the database queues. */
public abstract class MessageFields {
    public static final String messageId = "messageId";
}
