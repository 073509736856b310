/*
 * Checks ReflectionGuard. guardCall passes a block's boolean result through and turns a missing
 * class or method into false, logging under the "ReflectionGuard" tag. The other helpers test
 * class availability, a method's return type and its visibility. ShadowLog captures the log lines
 * so the exact messages can be compared.
 */
package app.reflect

import app.reflect.ReflectionGuard.isPublic
import app.reflect.ReflectionGuard.returnsKotlinType
import app.reflect.ReflectionGuard.returnsType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ReflectionGuardTest {
    /**
     * Exists only to give the test a private method to look up.
     */
    @Suppress("unused")
    private fun hidden() = Unit

    @Test
    fun guardCallPassesResultsAndTurnsMissingClassesAndMethodsIntoLoggedFalse() {
        assertTrue(ReflectionGuard.guardCall("not logged") { true })
        assertFalse(ReflectionGuard.guardCall("check failed") { false })
        assertFalse(ReflectionGuard.guardCall(null) { false })
        assertFalse(ReflectionGuard.guardCall("probe") { Class.forName("app.reflect.Absent") != null })
        assertFalse(ReflectionGuard.guardCall(null) { String::class.java.getMethod("absent") != null })

        // A true result logs nothing, and a false result logs its message only when one is given.
        // The two exceptions log their kind followed by the message, which is empty for null.
        assertEquals(
            listOf("check failed", "ClassNotFound: probe", "NoSuchMethod: "),
            ShadowLog.getLogsForTag("ReflectionGuard").map { it.msg },
        )
    }

    @Test
    fun classAndMethodChecks() {
        assertTrue(ReflectionGuard.isClassAvailable { Class.forName("java.lang.String") })
        assertFalse(ReflectionGuard.isClassAvailable { Class.forName("app.reflect.Absent") })

        val length = String::class.java.getMethod("length")
        // length returns primitive int, so only the primitive class matches, not
        // java.lang.Integer.
        assertTrue(length.returnsType(Int::class.javaPrimitiveType!!))
        assertFalse(length.returnsType(Int::class.javaObjectType))
        assertTrue(length.returnsKotlinType(Int::class))
        assertFalse(length.returnsKotlinType(Long::class))
        assertTrue(length.isPublic())
        assertFalse(ReflectionGuardTest::class.java.getDeclaredMethod("hidden").isPublic())
    }
}
