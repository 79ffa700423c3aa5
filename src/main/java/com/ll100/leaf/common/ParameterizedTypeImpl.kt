/*
 * Builds a ParameterizedType by hand to describe a generic type such as List<Foo> at runtime, for
 * APIs that take a reflection Type.
 */
package com.ll100.leaf.common

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

class ParameterizedTypeImpl(private val rawType: Type, vararg typeArguments: Type) : ParameterizedType {
    private val typeArgs = typeArguments

    override fun getRawType(): Type {
        return rawType
    }

    @Suppress("UNCHECKED_CAST")
    override fun getActualTypeArguments(): Array<Type> {
        return typeArgs as Array<Type>
    }

    /**
     * A null owner marks the raw type as top-level, not nested in another class.
     */
    override fun getOwnerType(): Type? {
        return null
    }
}
