/*
 * Ties a courseware, an optional partition and their Textbook and Course2 together as one
 * selectable material.
 */
package com.ll100.leaf.ui.teacher_homework

import com.ll100.leaf.model.Course2
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Entity
import com.ll100.leaf.model.Partition
import com.ll100.leaf.model.Textbook

class MaterialSelection(val courseware: Courseware2, val partition: Partition?, val schoolbook: Textbook, val textbook: Course2) : Entity() {
    /**
     * Returns the partition id when a partition is set and the courseware id otherwise, so a
     * partition with id 12 gives 12.
     */
    fun uniqId(): Long {
        if (partition != null) {
            return partition!!.id
        } else {
            return courseware.id
        }
    }
}
