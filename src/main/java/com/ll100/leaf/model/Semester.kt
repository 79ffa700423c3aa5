/*
 * Maps a semester number to a code and a display name.
 */
package com.ll100.leaf.model

class Semester : Entity {

    var number: Int = 0

    /**
     * Any number other than 0 gives "second", for example 5.
     */
    val semesterCode: String
        get() = if (number == 0) "first" else "second"


    /**
     * Indexes the shared two-item list, so only 0 and 1 work; 2 throws IndexOutOfBoundsException.
     */
    val semesterName: String
        get() = semesterNames[number]


    companion object {
        var semesterNames: ArrayList<String> = java.util.ArrayList()

        init {
            semesterNames.add("上学期")
            semesterNames.add("下学期")
        }
    }

    constructor(number: Int = 0) {
        this.number = number
    }

}
