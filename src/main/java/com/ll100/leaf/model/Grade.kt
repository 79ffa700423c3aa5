/*
 * Maps a zero-based grade number to a display name and a one-based code.
 */
package com.ll100.leaf.model

class Grade(var number: Int = 0) : Entity() {
    companion object {
        /**
         * Twelve names: first through ninth grade, then the three senior-high years, indexed by
         * number.
         */
        var gradeNames = ArrayList<String>()

        init {
            gradeNames.add("一年级")
            gradeNames.add("二年级")
            gradeNames.add("三年级")
            gradeNames.add("四年级")
            gradeNames.add("五年级")
            gradeNames.add("六年级")
            gradeNames.add("七年级")
            gradeNames.add("八年级")
            gradeNames.add("九年级")
            gradeNames.add("高一")
            gradeNames.add("高二")
            gradeNames.add("高三")
        }
    }

    lateinit var name: String
    lateinit var code: String

    fun getGradeCode(): String {
        // Shifts the zero-based number up by one and pads it to two digits, so number 0 gives
        // "grade01".
        return String.format("grade%02d", this.number + 1)
    }

    val gradeName: String
        get() {
            // Indexes by number directly, so any number outside 0 to 11 throws
            // IndexOutOfBoundsException.
            return gradeNames[number]
        }
}
