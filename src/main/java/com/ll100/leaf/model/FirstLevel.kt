/*
 * A heading node whose level is fixed at 1.
 */
package com.ll100.leaf.model

class FirstLevel : HeadingNode() {

    init {
        this.level = 1
    }
}
