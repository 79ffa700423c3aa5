/*
 * Wraps the element class resolved by ApiRequest into ArrayList<T>; this init runs after
 * ApiRequest's initializer, so Grade becomes ArrayList<Grade>.
 */
package com.ll100.leaf.client

import com.ll100.leaf.common.ParameterizedTypeImpl

abstract class ListApiRequest<T> : ApiRequest<ArrayList<T>>() {

    init {
        val listTypeImpl = ParameterizedTypeImpl(ArrayList::class.java, responseType)
        responseType = listTypeImpl
    }
}
