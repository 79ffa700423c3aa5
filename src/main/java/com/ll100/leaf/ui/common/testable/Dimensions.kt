/*
 * Mutable width and height pair, both starting at zero.
 */
package com.ll100.leaf.ui.common.testable

class Dimensions {
    var width: Int = 0
    var height: Int = 0
}
