/*
 * Holds the address of one uploaded file.
 */
package com.ll100.leaf.model

class FileUpload : Entity() {
    /**
     * Reading this before it is set throws.
     */
    lateinit var fileUrl: String
}
