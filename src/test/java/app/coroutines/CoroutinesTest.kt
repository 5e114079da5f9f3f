/*
 * Checks under Robolectric, where the main looper runs only when the test idles it, that
 * MainThreadHelper.mainDispatcher runs coroutines on the main looper's thread and that a coroutine
 * failing under SilentExceptionHandler does not fail the test.
 */
package app.coroutines

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class CoroutinesTest {

    @Test
    fun mainDispatcherRunsOnTheMainLooperAndTheHandlerKeepsFailuresSilent() {
        val dispatcher = MainThreadHelper.mainDispatcher!!
        // Test code runs on the main looper's thread, so the immediate variant may run in place
        // there.
        assertFalse(dispatcher.immediate.isDispatchNeeded(EmptyCoroutineContext))
        var thread: Thread? = null
        var steps = 0
        CoroutineScope(dispatcher + SilentExceptionHandler()).launch {
            thread = Thread.currentThread()
            // The delay uses the looper's clock, so steps stays 0 until the clock is advanced.
            delay(1000)
            steps++
            throw IllegalStateException("swallowed")
        }
        assertNull(thread) // posted to the looper, not run in place
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(Looper.getMainLooper().thread, thread)
        assertEquals(0, steps)
        // Advancing the clock one second releases the delay; the throw after steps++ is taken by
        // the handler, so neither idleFor nor the test fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(steps == 1)
    }
}
