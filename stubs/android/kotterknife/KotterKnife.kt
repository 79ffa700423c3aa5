// Replacement for kotterknife: view properties found by id on first read; on a Fragment, found again once its view is new (the last one found while it has none).
package kotterknife

import android.app.Activity
import android.app.Dialog
import android.app.Fragment
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

fun <V : View> View.bindView(id: Int): ReadOnlyProperty<View, V> = required(id, { it }) { it.findViewById(id) }

fun <V : View> Activity.bindView(id: Int): ReadOnlyProperty<Activity, V> = required(id, { it }) { it.findViewById(id) }

fun <V : View> Dialog.bindView(id: Int): ReadOnlyProperty<Dialog, V> = required(id, { it }) { it.findViewById(id) }

fun <V : View> Fragment.bindView(id: Int): ReadOnlyProperty<Fragment, V> = required(id, { it.view }) { it.view?.findViewById(id) }

fun <V : View> View.bindOptionalView(id: Int): ReadOnlyProperty<View, V?> = optional(id, { it }) { it.findViewById(id) }

fun <V : View> Activity.bindOptionalView(id: Int): ReadOnlyProperty<Activity, V?> = optional(id, { it }) { it.findViewById(id) }

fun <V : View> Dialog.bindOptionalView(id: Int): ReadOnlyProperty<Dialog, V?> = optional(id, { it }) { it.findViewById(id) }

fun <V : View> Fragment.bindOptionalView(id: Int): ReadOnlyProperty<Fragment, V?> = optional(id, { it.view }) { it.view?.findViewById(id) }

private fun <T, V : View> required(id: Int, owner: (T) -> Any?, find: (T) -> View?) =
    LazyView<T, V>(owner, find) { property -> throw IllegalStateException("View ID $id for '${property.name}' not found.") }

private fun <T, V : View> optional(id: Int, owner: (T) -> Any?, find: (T) -> View?) = LazyView<T, V?>(owner, find) { null }

/**
 * Unlike kotterknife, which finds a view once and keeps it, this finds it again whenever a
 * Fragment's view is a new object, and keeps the last result while the Fragment has no view.
 */
private class LazyView<T, V>(
    private val owner: (T) -> Any?,
    private val find: (T) -> View?,
    private val missing: (KProperty<*>) -> V
) : ReadOnlyProperty<T, V> {
    private var foundFor: Any? = null
    private var value: V? = null

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: T, property: KProperty<*>): V {
        val current = owner(thisRef)
        if (current == null && foundFor != null) return value as V
        if (current == null || current !== foundFor) {
            value = find(thisRef) as V? ?: missing(property)
            foundFor = current
        }
        return value as V
    }
}
