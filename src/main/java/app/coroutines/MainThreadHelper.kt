package app.coroutines

import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object MainThreadHelper {
    @Volatile
    private var choreographer: Choreographer? = null

    // Async handlers are created through Handler.createAsync, looked up by reflection; before
    // API 28 through the hidden async constructor, and else a plain handler.
    @JvmStatic
    fun createHandler(looper: Looper, async: Boolean): Handler {
        if (!async) return Handler(looper)

        val createAsync = try {
            Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
        } catch (e: NoSuchMethodException) {
            return try {
                Handler::class.java.getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType)
                    .newInstance(looper, null, true)
            } catch (e: NoSuchMethodException) {
                Handler(looper)
            }
        }
        return createAsync.invoke(null, looper) as Handler
    }

    @JvmField
    val mainDispatcher: CoroutineJobBase? = try {
        HandlerCoroutineDispatcher(createHandler(Looper.getMainLooper(), true))
    } catch (ignored: Throwable) {
        null // No main dispatcher
    }
}
