/*
 * An open base class that adds no members of its own.
 */
package com.ll100.leaf.model

open class BaseRecord : Node() {
}
