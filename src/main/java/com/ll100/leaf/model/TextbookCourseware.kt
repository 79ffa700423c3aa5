/*
 * Links a courseware to a textbook and reports it as analytics properties, always including the
 * textbook series and the textbook's own properties.
 */
package com.ll100.leaf.model

import com.ll100.leaf.common.putAllInto
import com.ll100.leaf.common.putInto

class TextbookCourseware : Entity(), EventTrackable {
    var allowDisplayCorrect: Boolean = false
    var checked: Boolean = false
    var partitionId: Long? = null
    var partitionName: String? = null
    lateinit var textbookSeries: String

    lateinit var courseware: Courseware2
    lateinit var schoolbook: Textbook

    override fun eventProps(): Map<String, Any> {
        val props = HashMap<String, Any>()
        props.put("辅导书", textbookSeries)
        // With a partition, name and code gain a " / partition" suffix, for example code "C1" and
        // partition 3 give "C1 / 3".
        if (partitionId != null) {
            return props
                .putInto("课件名称", "${courseware.name} / $partitionName")
                .putInto("课件编号", "${courseware.code} / $partitionId")
                .putAllInto(schoolbook.eventProps())
        } else {
            return props
                .putAllInto(schoolbook.eventProps())
        }
    }
}
