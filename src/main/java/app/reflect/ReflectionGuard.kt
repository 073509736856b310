package app.reflect

import android.util.Log
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import kotlin.reflect.KClass

/**
 * Reflection guards and helpers.
 */
object ReflectionGuard {

    /**
     * Runs [block] and returns its result. Logs [tag] when the block returns false, and logs and
     * returns false when a class or method is missing.
     */
    @JvmStatic
    inline fun guardCall(tag: String?, block: () -> Boolean): Boolean {
        return try {
            // Only a false result is logged, and only when tag is non-null; a true result passes
            // through silently.
            block().also { ok -> if (!ok && tag != null) Log.e("ReflectionGuard", tag) }
        } catch (_: ClassNotFoundException) {
            Log.e("ReflectionGuard", "ClassNotFound: ${tag ?: ""}")
            false
        } catch (_: NoSuchMethodException) {
            Log.e("ReflectionGuard", "NoSuchMethod: ${tag ?: ""}")
            false
        }
    }

    /**
     * Return true if lambda loads a class successfully, false if class loading fails.
     */
    inline fun isClassAvailable(classLoader: () -> Class<*>): Boolean = try {
        // The loaded class is discarded; only whether loading completed matters.
        classLoader(); true
    } catch (_: ClassNotFoundException) {
        false
    } catch (_: NoClassDefFoundError) {
        false
    }

    /** Check if method returns exactly the given class type. */
    fun Method.returnsType(clazz: Class<*>): Boolean = returnType == clazz

    /** Same check as [returnsType], taking a [KClass]. */
    fun Method.returnsKotlinType(clazz: KClass<*>): Boolean = returnsType(clazz.java)

    /** Check if method is public. */
    fun Method.isPublic(): Boolean = Modifier.isPublic(modifiers)
}
