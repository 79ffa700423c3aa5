/*
 * A heading node whose level is fixed at 4.
 */
package com.ll100.leaf.model

class FourthLevel : HeadingNode() {

    init {
        level = 4
    }
}
