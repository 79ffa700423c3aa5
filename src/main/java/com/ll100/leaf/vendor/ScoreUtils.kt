/*
 * getOverall hands back the overall value it receives, whatever incompatible is.
 */
package com.ll100.leaf.vendor

object ScoreUtils {
    fun getOverall(overall: Double, incompatible: Boolean): Double {
        return overall
    }
}
