/*
 * Holds an input group's index, a mutable count, its container element and an Int-to-Int-pair
 * mapping.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.ContainerElement

class InputGroupState (
    val index: Int,
    var count: Int,
    val inputGroupElement: ContainerElement,
    val inputMapping: MutableMap<Int, Pair<Int, Int>> = HashMap()
)
