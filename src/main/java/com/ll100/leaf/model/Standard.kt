/*
 * Lists the scoring standards and maps their exact JSON names back to constants.
 */
package com.ll100.leaf.model

import com.ll100.leaf.common.Deserializer

enum class Standard: Deserializer<Standard> {
    percent, rank;

    /**
     * Any other string, including a different case such as "Percent", returns null.
     */
    override fun deserialize(jsonEnum: String): Standard? {
        return when (jsonEnum) {
            "percent" -> percent
            "rank" -> rank
            else -> null
        }
    }
}
