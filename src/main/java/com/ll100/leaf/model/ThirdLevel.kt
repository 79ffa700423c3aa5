/*
 * A heading node whose level is fixed at 3.
 */
package com.ll100.leaf.model

class ThirdLevel : HeadingNode() {

    init {
        this.level = 3
    }
}
