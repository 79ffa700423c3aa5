/*
 * Combines comparators into one that tries each in turn and returns the first non-zero result, as
 * in a multi-key sort.
 */
package com.ll100.leaf.common

class ChainComparator<T>(vararg comparators: Comparator<T>) : Comparator<T> {
    private val comparators: Array<out Comparator<T>>

    init {
        this.comparators = comparators
    }

    override fun compare(o1: T, o2: T): Int {
        for (comparator in comparators) {
            val compare = comparator.compare(o1, o2)
            if (compare != 0) {
                return compare
            }
        }
        // Zero only when every comparator ties, or when none were given.
        return 0
    }
}
