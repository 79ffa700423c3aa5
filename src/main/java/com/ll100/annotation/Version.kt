/*
 * Marks a class or file with an integer version that can be read at runtime.
 */
package com.ll100.annotation

@Target(AnnotationTarget.CLASS, AnnotationTarget.FILE)
@Retention(AnnotationRetention.RUNTIME)
annotation class Version(val value: Int)
