/*
 * Holds one API reply: a status code, an optional answer, and error lists keyed by field.
 */
package com.ll100.leaf.model

class ApiResponse : Entity() {
    var status: Int = 0
    var data: QuestionAnswer? = null
    var errors: HashMap<String, List<String>>? = null
}
