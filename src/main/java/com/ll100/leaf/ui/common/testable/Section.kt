/*
 * Holds a section's optional heading and its pages as an ordered list of groups, with helpers that
 * edit the tail; lastPage and removeLastPage tolerate an empty trailing group.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.Entity

class Section : Entity() {
    var heading: TextPageItem? = null
    var groups = ArrayList<ArrayList<TestPage>>()

    fun appendPageToLastGroup(page: TestPage) {
        groups.last().add(page)
    }

    fun appendGroup(page: TestPage) {
        groups.add(arrayListOf(page))
    }

    fun lastPage(): TestPage? {
        // Example: groups [[a, b], []] give b; [[]] or no groups give null.
        val lastGroup = groups.lastOrNull() ?: return null

        return if (lastGroup.isEmpty()) {
            if (groups.size == 1) {
                null
            } else {
                groups[groups.size - 2].lastOrNull()
            }
        } else {
            lastGroup.lastOrNull()
        }
    }

    fun replaceLastPage(page: TestPage) {
        val lastGroup = groups.last()

        // The replacement goes into a new group, not the one it was taken from.
        lastGroup.remove(lastGroup.last())
        appendGroup(page)
    }

    fun removeLastPage() {
        var lastGroup = groups.last()

        // 最后一段可能没有
        if (lastGroup.isEmpty() && groups.size > 1) {
            groups.remove(groups.last())
            lastGroup = groups.last()
        }

        lastGroup.remove(lastGroup.last())
        groups[groups.size - 1] = lastGroup
    }
}
