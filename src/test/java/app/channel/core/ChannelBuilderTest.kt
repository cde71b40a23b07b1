/*
 * Checks which channel ChannelBuilder returns for a given capacity and overflow policy, by sending
 * and receiving without suspending.
 */
package app.channel.core

import callbacks.ElementHandler
import kotlinx.coroutines.channels.BufferOverflow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

@Suppress("UNCHECKED_CAST")
class ChannelBuilderTest {

    @Test
    fun eachCapacityGivesItsKindOfChannel() {
        val dropped = mutableListOf<Any?>()
        val handler = object : ElementHandler {
            override fun invoke(element: Any?) { dropped += element }
        }

        // The test expects Int.MAX_VALUE to give a channel that keeps only the latest element: the
        // second send replaces the first, and the replaced 1 reaches the handler.
        val conflated = ChannelBuilder.create(Int.MAX_VALUE, BufferOverflow.SUSPEND, handler) as Channel<Int>
        assertTrue(conflated.trySend(1).isSuccess && conflated.trySend(2).isSuccess)
        assertEquals(2, conflated.tryReceive().getOrNull())
        assertEquals(listOf<Any?>(1), dropped)

        // Capacity 5 with these extra arguments is expected to give a rendezvous channel, where
        // trySend fails with no receiver waiting.
        val rendezvous = ChannelBuilder.createWithDefaults(5, BufferOverflow.DROP_OLDEST, handler, 7, null) as Channel<Int>
        assertTrue(rendezvous is RendezvousChannel)
        assertFalse(rendezvous.trySend(1).isSuccess)

        // Capacity 2 buffers two elements; a third trySend fails, and receive returns the oldest.
        val array = ChannelBuilder.create(2, BufferOverflow.SUSPEND, null) as Channel<Int>
        assertTrue(array.trySend(1).isSuccess && array.trySend(2).isSuccess)
        assertFalse(array.trySend(3).isSuccess)
        assertEquals(1, array.tryReceive().getOrNull())

        assertThrows(IllegalArgumentException::class.java) { ChannelBuilder.create(-1, BufferOverflow.DROP_OLDEST, null) }
    }
}
