/*
 * Block subclass that adds no members or behaviour of its own.
 */
package com.ll100.leaf.model

class Placeholder : Block()
