/*
 * Turns a ValidationResult into an exception whose message is its first error message, with
 * headers always assigned in init.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.ValidationResult
import java.util.HashMap

class ClientRequestInvalidException(errors: ValidationResult, headers: HashMap<String, String>) : ClientRequestException(errors.firstErrorMessage()){
    init {
        this.headers = headers
    }
}
