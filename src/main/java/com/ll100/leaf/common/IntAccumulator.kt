/*
 * Supplies the fold step for CollectionUtils.sumBy: each item is mapped to an Int and added to the
 * running total, and the sum wraps on overflow as Int addition does.
 */
package com.ll100.leaf.common

import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function

internal class IntAccumulator<T : Any>(private val action: Function<T, Int>) : BiFunction<T, Int, Int> {

    override fun apply(o: T, total: Int): Int {
        return addMappedInt(o, total)
    }

    private fun addMappedInt(o: T, total: Int): Int {
        return action.apply(o) + total
    }
}
