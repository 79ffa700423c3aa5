/*
 * Checks that findVersion finds a Version annotation on a superclass when the class itself has
 * none, and that it returns null for an unannotated object.
 */
package com.ll100.annotation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class VersionResolverTest {
    @Version(7)
    open class Screen

    class DerivedScreen : Screen()

    @Test
    fun versionComesFromTheNearestAnnotatedClass() {
        assertEquals(7, VersionResolver.findVersion(DerivedScreen()))
        assertNull(VersionResolver.findVersion("not annotated"))
    }
}
