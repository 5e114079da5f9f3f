/*
 * Forwards every dispatcher operation to a HandlerDispatcher built from the Handler: dispatching,
 * the dispatch-need check, the immediate form, delays and timeouts. Coroutines therefore run and
 * resume on that Handler's looper exactly as kotlinx-coroutines-android arranges. The target is
 * fixed at construction and never replaced.
 */
package app.coroutines

import android.os.Handler
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlin.coroutines.CoroutineContext

/**
 * Runs coroutines on a Handler's looper by handing each call to kotlinx-coroutines-android's
 * dispatcher for the same Handler.
 */
@OptIn(InternalCoroutinesApi::class)
class HandlerCoroutineDispatcher private constructor(private val target: HandlerDispatcher) : CoroutineJobBase(null) {

    /**
     * The public entry point wraps the Handler with asCoroutineDispatcher. The private constructor
     * only receives the finished dispatcher.
     */
    constructor(handler: Handler) : this(handler.asCoroutineDispatcher())

    override val immediate: MainCoroutineDispatcher
        get() = target.immediate

    /**
     * The target alone decides whether the block is posted to the looper or run in place.
     */
    override fun isDispatchNeeded(context: CoroutineContext): Boolean = target.isDispatchNeeded(context)

    override fun dispatch(context: CoroutineContext, block: Runnable) = target.dispatch(context, block)

    /**
     * The target's Handler times the delay, so the continuation resumes on that looper.
     */
    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) =
        target.scheduleResumeAfterDelay(timeMillis, continuation)

    /**
     * Disposing the returned handle cancels the timed block.
     */
    override fun invokeOnTimeout(timeMillis: Long, block: Runnable, context: CoroutineContext): DisposableHandle =
        target.invokeOnTimeout(timeMillis, block, context)
}
