/*
 * Describes a released app version, treats it as expired once any expiredOn date is set, and
 * orders versions by their numeric version string.
 */
package com.ll100.leaf.model

import java.util.Date

class AppVersion : Entity, Comparable<AppVersion> {
    lateinit var version: String
    var target: String? = null
    var notes: String? = null
    var releasedOn: Date? = null
    var expiredOn: Date? = null
    var downloadUrl: String? = null

    constructor(version: String) : this() {
        this.version = version
    }

    constructor() {
    }

    override val primaryValue: Any get() {
        return version
    }

    val expired: Boolean
        get() = expiredOn != null

    override fun compareTo(other: AppVersion): Int {
        // Only the version strings are compared; dates, target and notes are ignored.
        return compareTo(other.version)
    }

    // Compares the first three dot-separated numeric parts; missing parts count as 0.
    fun compareTo(other: String): Int {
        // toInt throws NumberFormatException on any non-numeric part, such as a dash suffix.
        val splitVersion = { value: String -> value.split(".").map { it.toInt() } }
        val version1: List<Int> = splitVersion(version)
        val version2: List<Int> = splitVersion(other)

        var diff = 0
        var idx = 0

        while (idx < 3 && diff == 0) {
            val v1Int = if (idx > version1.size - 1 || idx < 0) 0 else version1[idx]
            val v2Int = if (idx > version2.size - 1 || idx < 0) 0 else version2[idx]
            diff = v1Int - v2Int
            idx++
        }
        // Returns the first nonzero difference, not just -1/0/1: 1.10 against 1.9.5 gives 10-9 =
        // 1.
        return diff
    }
}
