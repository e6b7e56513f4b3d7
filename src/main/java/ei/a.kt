package ei

import android.util.Log

/** Tagged logging: `a.t(tag).f(throwable, message)` logs an error under the tag. */
@Suppress("ClassName")
object a {
    fun t(tag: String) = Tagged(tag)

    class Tagged(private val tag: String) {
        fun f(throwable: Throwable, message: String) {
            Log.e(tag, message, throwable)
        }
    }
}
