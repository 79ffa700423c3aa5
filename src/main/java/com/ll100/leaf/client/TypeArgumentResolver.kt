/*
 * Finds a generic type argument at runtime by walking up from a class to the nearest superclass
 * declared with type arguments, then returns argument i as a raw Class. For GradesRequest the walk
 * stops at GradesRequest itself, whose superclass is ListApiRequest<Grade>, so index 0 gives
 * Grade.
 */
package com.ll100.leaf.client

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

object TypeArgumentResolver {
    fun <T> typeArgumentOf(target: Any, i: Int): Class<T>? {
        return typeArgumentOf<T>(target.javaClass, i)
    }

    fun <T> typeArgumentOf(clazz: Class<*>, i: Int): Class<T>? {
        val target = findParameterizedSuperclass(clazz)
        if (target != null) {
            val type = target.genericSuperclass as ParameterizedType
            return rawTypeArgument<T>(type, i)
        }
        return null
    }

    /**
     * Returns null once the walk passes the top of the hierarchy, which makes typeArgumentOf
     * return null.
     */
    private tailrec fun findParameterizedSuperclass(clasz: Class<*>?): Class<*>? {
        if (clasz == null) {
            return null
        }
        if (clasz.genericSuperclass is ParameterizedType) {
            return clasz
        }
        return findParameterizedSuperclass(clasz.superclass)
    }

    /**
     * A parameterized argument is reduced to its raw class, so ArrayList<Exam> gives ArrayList.
     */
    private fun <T> rawTypeArgument(type: ParameterizedType, i: Int): Class<T>? {
        var typeArgument: Type = type.actualTypeArguments[i]
        if (typeArgument is ParameterizedType) {
            typeArgument = typeArgument.rawType
        }
        return typeArgument as Class<T>
    }
}
