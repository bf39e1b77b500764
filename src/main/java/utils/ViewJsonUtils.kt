/*
 * Kotlin extension helpers, exposed to Java as ViewJsonUtils: inflating a layout into a parent, a
 * read-only iterator over a JSON array's objects, and moving a list element in place.
 */
@file:JvmName("ViewJsonUtils")

package utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject

fun ViewGroup.inflate2(@LayoutRes layout: Int, attachToRoot: Boolean = false): View =
    LayoutInflater.from(this.context).inflate(layout, this, attachToRoot)

/**
 * Checks length() on every hasNext call. getJSONObject throws JSONException when an element is not
 * a JSONObject.
 */
fun JSONArray.jsonObjectIterator(): MutableIterator<JSONObject> {
    return object: MutableIterator<JSONObject> {
        var index = 0
        override fun hasNext(): Boolean {
            return index < length()
        }

        override fun next(): JSONObject {
            val element = this@jsonObjectIterator.getJSONObject(index++)
            return element
        }

        override fun remove() {
            throw UnsupportedOperationException("Operation is not supported for read-only collection")
        }
    }

}

/**
 * Moves the element by adjacent swaps, so every element in between shifts one place. Example:
 * moving 0 to 2 in [a, b, c] gives [b, c, a]. Equal indexes change nothing.
 */
fun <T> MutableList<T>.moveElement(fromIndex: Int, toIndex: Int) {
    if (fromIndex < toIndex) {
        var i = fromIndex
        while (i < toIndex) {
            Collections.swap(this, i, i + 1)
            i++
        }
    } else {
        var i = fromIndex
        while (i > toIndex) {
            Collections.swap(this, i, i - 1)
            i--
        }
    }
}
