// Stand-in for the uni-app x host runtime (io.dcloud.uts), which is not served: only the members
// that the plugin modules use, and setUniActivity, through which the host hands in the current activity.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

object UTSAndroid {
    private var uniActivity: Activity? = null

    fun setUniActivity(activity: Activity?) {
        uniActivity = activity
    }

    fun getUniActivity(): Activity? = uniActivity

    fun getAppContext(): Context? = uniActivity?.applicationContext

    /** Every dispatcher runs its tasks on the main looper. */
    fun getDispatcher(name: String): Dispatcher = Dispatcher(Handler(Looper.getMainLooper()))

    /**
     * The dispatcher name is ignored, so a task for the "io" dispatcher, which uni-app x runs off
     * the main thread, runs here on the main thread.
     */
    class Dispatcher(private val handler: Handler) {
        fun async(task: (Any?) -> Unit, param: Any? = null) {
            handler.post { task(param) }
        }
    }
}

open class UTSObject

open class UTSJSONObject : UTSObject()

@Target(AnnotationTarget.PROPERTY)
annotation class JsonNotNull

/** A JS function handed to the plugin, invoked with the result. */
fun interface UTSCallback {
    operator fun invoke(res: Any?)
}

fun <T> _uA(vararg items: T): ArrayList<T> = arrayListOf(*items)

/** A map built from [key, value] pairs. */
open class Map<K, V>(entries: List<List<Any?>>) : LinkedHashMap<K, V>() {
    init {
        @Suppress("UNCHECKED_CAST")
        for (entry in entries) put(entry[0] as K, entry[1] as V)
    }
}

object console {
    fun log(vararg args: Any?) {
        Log.i("console", args.joinToString(" "))
    }

    fun error(vararg args: Any?) {
        Log.e("console", args.joinToString(" "))
    }
}
