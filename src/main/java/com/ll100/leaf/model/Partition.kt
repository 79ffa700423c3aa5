/*
 * Titled partition entity; its title must be assigned before it is read.
 */
package com.ll100.leaf.model

class Partition : Entity() {
  lateinit var title: String
}
