package com.ll100.leaf.model

/**
 * Carries the error messages returned by a validation.
 */
class ValidationResult() : Entity() {
    var errorMessages: List<String> = mutableListOf()
    fun firstErrorMessage(): String {
        // This throws NoSuchElementException when errorMessages is empty.
        return errorMessages.first()
    }
}
