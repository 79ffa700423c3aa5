/*
 * Media source content linked to a suite by suiteId, which defaults to 0.
 */
package com.ll100.leaf.model

class SuiteMediaSource : Entity() {
  var suiteId: Long = 0
  var mediaSourceHtml: String? = null
  var formattedMediaSource: List<BaseRecord> = ArrayList()
}
