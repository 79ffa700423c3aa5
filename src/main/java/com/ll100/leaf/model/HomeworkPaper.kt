/*
 * Record of one homework paper's scores, time spent and state dates; its finished and checked
 * states come from whether finishedAt and checkedAt are set.
 */
package com.ll100.leaf.model

import java.math.BigDecimal
import java.util.Date

class HomeworkPaper : Entity() {
    var homeworkId: Long = 0
    var workathonerId: Long = 0
    var score: BigDecimal? = null
    lateinit var accuracy: BigDecimal
    lateinit var totalScore: BigDecimal
    var spentTime: Long = 0
    var checkedAt: Date? = null
    var finishedAt: Date? = null
    var overdue: Boolean = false


    fun isFinished(): Boolean {
        return finishedAt != null
    }

    /**
     * True only when the paper is both finished and checked.
     */
    val checked: Boolean
        get() = isFinished() && checkedAt != null

    /**
     * Unlike checked, this ignores finishedAt and is true once checkedAt is set.
     */
    val isChecked: Boolean
        @JvmName("isChecked")
        get() = checkedAt != null
}
