/*
 * Image element whose size, ratio and alignment are held as strings; visitors receive it through
 * visitImageElement.
 */
package com.ll100.leaf.model

import com.google.gson.annotations.SerializedName

class ImageElement : Element() {
    var height: String? = null
    var width: String? = null
    lateinit var src: String
    lateinit var ratio: String
    var formula: String? = null
    /**
     * Lets Gson map the hyphenated JSON key onto this property.
     */
    @SerializedName("vertical-align")
    var verticalAlign: String? = null
    var style: List<String> = ArrayList()

    override fun accept(visitor: Visitor) {
        visitor.visitImageElement(this)
    }
}
