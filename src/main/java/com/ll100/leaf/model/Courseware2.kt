/*
 * Describes a courseware item: codes, unit and textbook ids, tags and scoring standard. Its
 * concrete subclass decides the type label. That label feeds the event properties sent for
 * tracking. The title is simply the name.
 */
package com.ll100.leaf.model

open class Courseware2 : Entity(), Titled, ProductCoded, EventTrackable {
    var categoryName: String? = null
    lateinit var code: String
    var errorbagQuestionsCount: Int = 0
    var errorbagUnitId: Long? = null
    lateinit var name: String
    override var productCode: String? = null
    lateinit var rowId: String
    lateinit var standard: Standard
    var textbookId: Long = 0
    var textbookSeries: String? = null
    var unitId: Long = 0
    var tagList: List<String> = mutableListOf()
    override val title: String get() = name
    /**
     * The key is the literal prefix "courseware- " followed by the id, so id 42 gives "courseware-
     * 42".
     */
    fun pageCachedKey(): String = "courseware- $id"

    var unitTextId: Long? = 0

    /**
     * These flags test the runtime subclass, so one object can match more than one if the subclass
     * types are related.
     */
    val isTestPaper: Boolean get() = this is Paper
    val isReference: Boolean get() = this is MediaContent
    val isListenText: Boolean get() = this is UnitElement
    val isSpeechText: Boolean get() = this is UnitTextItem
    val isRepeatText: Boolean get() = this is UnitTextContent
    fun typeName(): String {
        // Checks run in this order and the first match wins, so an object that matches none of the
        // subclasses gets the last, fallback label.
        return if (isTestPaper) {
            "试卷练习"
        } else if (isReference) {
            "文章阅读"
        } else if (isListenText) {
            "课本听力"
        } else if (isSpeechText) {
            "课本朗读"
        } else if (isRepeatText) {
            "课本跟读"
        } else {
            "未知"
        }
    }

    /**
     * A new mutable map is built on each call from name, code and the current type label.
     */
    override fun eventProps(): EventProps {
        return mutableMapOf("课件名称" to name, "课件编号" to code, "课件类型" to typeName())
    }

    override fun headingType(): String {
        return "Courseware"
    }
}
