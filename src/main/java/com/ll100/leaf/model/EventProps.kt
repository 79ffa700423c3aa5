/*
 * An alias for mutable string-keyed property maps, so callers can add entries.
 */
package com.ll100.leaf.model

typealias EventProps = MutableMap<String, Any>
