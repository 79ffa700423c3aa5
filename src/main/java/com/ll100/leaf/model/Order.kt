/*
 * Purchase order record whose event properties join a fixed set of order fields with the event
 * properties of its class, if any.
 */
package com.ll100.leaf.model

import com.ll100.leaf.common.putAllInto
import java.util.Date

class Order : Entity(), EventTrackable {
  lateinit var no: String
  var userName: String? = null
  var userPhone: String? = null
  var userAlipay: String? = null
  var createdAt: Date? = null
  var remark: String? = null
  var quantity: Int = 0
  var totalAmount: Int = 0
  lateinit var totalPrice: String
  var status: String? = null
  lateinit var statusText: String
  var totalPoint: Int = 0
  lateinit var productName: String
  var clazz: Grade2? = null

  override fun eventProps(): Map<String, Any> {
    // The lateinit fields no, productName and totalPrice must be assigned before this runs, or
    // reading them throws; the product type label is constant.
    var props = hashMapOf<String, Any>(
        "订单编号" to no,
        "商品名称" to productName,
        "商品类型" to "会员商品",
        "购买数量" to quantity,
        "购买总价" to totalPrice
    )

    // A null clazz falls back to an empty map before putAllInto merges it with props.
    val hash2: MutableMap<String, Any> = this.clazz?.eventProps() ?: hashMapOf()
    return props.putAllInto(hash2)
  }
}
