/*
 * Supplies the fold step for CollectionUtils.average: each item is mapped to a Double with the
 * given function and added to the running total.
 */
package com.ll100.leaf.common

import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function

internal class DoubleAccumulator<T : Any>(private val action: Function<T, Double>) : BiFunction<T, Double, Double> {

    override fun apply(o: T, total: Double): Double {
        return addMapped(o, total)
    }

    private fun addMapped(o: T, total: Double): Double {
        return action.apply(o) + total
    }
}
