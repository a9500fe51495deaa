// Stand-in for the uni-app UTS runtime (io.dcloud.uts, a host program, not rebuilt): the members
// that compiled UTS modules call.
package io.dcloud.uts

import android.app.ActivityThread
import android.content.Context
import android.util.Log

import org.json.JSONObject

object console {
  fun log(vararg args: Any?) {
    Log.i("console", args.joinToString(" "))
  }
}

object JSON {
  /** JSON text of an object made by _uO, its keys in the order given. */
  fun stringify(value: Any?): String = JSONObject.wrap(value).toString()
}

object UTSAndroid {
  /** The running application, as the runtime gives it to modules. */
  fun getAppContext(): Context? = ActivityThread.currentApplication()
}

class UTSArray<E> : ArrayList<E>()

fun <E> _uA(vararg elements: E): UTSArray<E> {
  val arr = UTSArray<E>()
  arr.addAll(elements)
  return arr
}

fun _uO(vararg pairs: Pair<String, Any?>): Map<String, Any?> = linkedMapOf(*pairs)

/** JavaScript's substring: both ends are clamped to the text, and a reversed range is swapped. */
fun String.substring(start: Number, end: Number): String {
  val a = start.toInt().coerceIn(0, length)
  val b = end.toInt().coerceIn(0, length)
  return (if (a <= b) subSequence(a, b) else subSequence(b, a)).toString()
}
