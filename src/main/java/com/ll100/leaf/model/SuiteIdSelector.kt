/*
 * Key selector that returns a suite's id, for SuiteRepository's id index.
 */
package com.ll100.leaf.model

object SuiteIdSelector: (Suite) -> Long {
  override fun invoke(it: Suite): Long {
    return it.id
  }
}
