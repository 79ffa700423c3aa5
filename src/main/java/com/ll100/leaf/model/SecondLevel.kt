/*
 * A heading node whose level is fixed at 2.
 */
package com.ll100.leaf.model

class SecondLevel : HeadingNode() {

    init {
        this.level = 2
    }
}
