/*
 * Checks small helpers by calling each one directly and comparing the result with fixed values:
 * range stepping and clamping, bounded random numbers, stream copying with progress, a resettable
 * lazy delegate, same-thread execution, timeout defaults, a single-thread pool and composite
 * disposal.
 */
package app

import app.random.RandomSource
import app.ranges.Ranges
import app.ranges.StepIterator
import app.support.DirectExecutorService
import app.support.TestConfiguration
import app.support.copyTo
import app.support.lazy
import app.threading.CpuThreadPool
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposables
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import rx.addTo
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.Callable

/** The small helper packages: ranges, random, support, threading and rx. */
class HelperPackagesTest {

    @Test
    fun rangesStepAndClamp() {
        val steps = StepIterator(0, 4, 2)
        // Stepping from 0 to 4 by 2 yields 0, 2 and 4, with the end included, then nothing.
        assertEquals(listOf(0, 2, 4), List(3) { steps.nextInt() })
        assertFalse(steps.hasNext())
        assertFalse(StepIterator(5, 0, 1).hasNext())
        assertEquals(10, Ranges.clampInt(15, 0, 10))
        assertEquals(listOf(6, 3, 0), Ranges.step(Ranges.downTo(6, 0), 3).toList())
    }

    @Test
    fun randomNumbersStayBelowTheBound() {
        // 300 draws with bound 3 must produce exactly 0, 1 and 2; the chance of missing one of
        // them is near 3 × (2/3)^300.
        assertEquals(setOf(0, 1, 2), List(300) { RandomSource.nextInt(3) }.toSet())
    }

    @Test
    fun copyReportsProgressAndTheWholeContent() {
        val out = ByteArrayOutputStream()
        val progress = mutableListOf<Long>()
        var copied: ByteArray? = null
        // Copying 10 bytes in 4-byte chunks reports running totals 4, 8 and 10, and the completion
        // callback gets all the bytes written.
        val total = ByteArrayInputStream(ByteArray(10) { it.toByte() }).copyTo(out, 4, { progress += it }, { copied = it })
        assertEquals(10L, total)
        assertEquals(listOf(4L, 8L, 10L), progress)
        assertEquals(out.toByteArray().toList(), copied!!.toList())
    }

    @Test
    fun lazyValuesDirectExecutionAndTimeouts() {
        var runs = 0
        var value: String? by lazy<String?> { runs++; "v$runs" }
        assertEquals("v1", value)
        assertEquals("v1", value)
        // Assigning null drops the cached value, so the next read runs the initializer again.
        value = null
        assertEquals("v2", value)

        val executor = DirectExecutorService()
        assertSame(Thread.currentThread(), executor.submit(Callable { Thread.currentThread() }).get())
        executor.shutdown()
        assertTrue(executor.isShutdown)

        // A negative timeout reads back as Int.MAX_VALUE; with no timeout set, the passed default
        // comes back.
        assertEquals(Int.MAX_VALUE, TestConfiguration(timeout = -1).getTimeout(5000))
        assertEquals(5000, TestConfiguration().getTimeoutRead(5000))
    }

    @Test
    fun aSingleThreadPoolRunsTasksInOrder() {
        val pool = CpuThreadPool.createSingle()
        val order = mutableListOf<Int>()
        (1..3).map { n -> pool.submit { order += n } }.forEach { it.get() }
        pool.shutdown()
        assertEquals(listOf(1, 2, 3), order)
    }

    @Test
    fun anAddedDisposableGoesWithItsComposite() {
        val composite = CompositeDisposable()
        val disposable = Disposables.empty().addTo(composite)
        composite.dispose()
        assertTrue(disposable.isDisposed)
    }
}
