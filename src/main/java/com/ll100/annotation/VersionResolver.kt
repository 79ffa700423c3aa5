package com.ll100.annotation

object VersionResolver {

    // Looks up the version annotation on the class or the nearest annotated superclass
    fun findVersion(klass: Class<*>): Int? {
        if (klass.isAnnotationPresent(Version::class.java)) {
            return klass.getAnnotation(Version::class.java).value
        }
        // Recurses up the chain and stops with null after Object, whose superclass is null.
        klass.superclass?.run {
            return findVersion(this)
        }
        return null
    }

    fun findVersion(instance: Any): Int? {
        return findVersion(instance.javaClass)
    }
}
