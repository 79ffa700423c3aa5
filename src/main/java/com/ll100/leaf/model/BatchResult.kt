/*
 * Collects the responses from a batch of API calls, with error and success counts.
 */
package com.ll100.leaf.model

class BatchResult : Entity() {
    var result: List<ApiResponse> = ArrayList()
    var errorsCount: Int = 0
    var successCount: Int = 0
}
