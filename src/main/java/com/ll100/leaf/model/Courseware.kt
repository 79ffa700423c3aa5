/*
 * Describes a textbook courseware and supplies its name, derived code and fixed type as
 * event-tracking properties.
 */
package com.ll100.leaf.model

class Courseware : Entity(), EventTrackable {
    var unitId: Long? = null
    lateinit var name: String
    var content: String? = null
    var contentUrl: String? = null
    var audioUrl: String? = null

    var speechTextEnabled: Boolean? = null
    var repeatTextEnabled: Boolean? = null

    /**
     * Prefixes the entity id with UT, e.g. id 42 gives UT42.
     */
    val code: String
        get() = String.format("UT%d", id)

    override fun eventProps(): Map<String, Any> {
        return mutableMapOf(
            "课件名称" to name,
            "课件编号" to code,
            "课件类型" to "课本原文"
        )
    }
}
