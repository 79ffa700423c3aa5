/*
 * Product listing whose prices are nullable BigDecimal values; only name must be assigned before
 * it is read.
 */
package com.ll100.leaf.model

import java.math.BigDecimal

class Product : Entity() {
    lateinit var name: String
    var slogan: String? = null
    var originalPrice: BigDecimal? = null
    var price: BigDecimal? = null
    var discount: Boolean = false
    var imageUrl: String? = null
    var syscode: String? = null
}
