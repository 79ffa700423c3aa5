/*
 * Provides folding helpers over lists. Sum and average map each item to a number through an
 * accumulator and add it to a running total.
 */
package com.ll100.leaf.common

import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function

object CollectionUtils {
    fun <T: Any, R: Any> fold(list: List<T>?, initial: R, action: BiFunction<T, R, R>): R {
        var result = initial
        // A null list leaves the initial value unchanged, so sumBy of null gives 0.
        if (list != null) {
            for (item in list) {
                result = action.apply(item, result)
            }
        }
        return result
    }

    fun <T: Any> sumBy(list: List<T>?, action: Function<T, Int>): Int {
        return fold(list, 0, IntAccumulator(action))
    }

    fun <T: Any> average(list: List<T>, action: Function<T, Double>): Double {
        // An empty list gives 0.0 instead of dividing by zero; values 2, 3 and 7 give 12 / 3 =
        // 4.0.
        return if (list.isEmpty()) {
            0.0
        } else {
            fold(list, 0.0, DoubleAccumulator(action)) / list.size
        }
    }
}
