package app.coroutines

import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object MainThreadHelper {
    @Volatile
    private var choreographer: Choreographer? = null

    // Async handlers are created through Handler.createAsync, looked up by reflection.
    @JvmStatic
    fun createHandler(looper: Looper, async: Boolean): Handler {
        if (!async) return Handler(looper)

        val createAsync = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
        return createAsync.invoke(null, looper) as Handler
    }

    @JvmField
    val mainDispatcher: CoroutineJobBase? = try {
        HandlerCoroutineDispatcher(createHandler(Looper.getMainLooper(), true))
    } catch (ignored: Throwable) {
        null // No main dispatcher
    }
}
