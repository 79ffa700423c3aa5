/*
 * Open base for content elements; it inherits Node's accept, which calls visitNode.
 */
package com.ll100.leaf.model

open class Element : Node()
