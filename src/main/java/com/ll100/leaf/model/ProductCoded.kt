/*
 * Interface for mappable, serializable types that expose a nullable, writable product code.
 */
package com.ll100.leaf.model

import java.io.Serializable

interface ProductCoded : Mappable, Serializable {
    var productCode: String?
}
