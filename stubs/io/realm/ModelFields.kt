// Part of the Realm stand-in (io.realm): reads and writes the fields of model classes by reflection,
// standing in for the accessors Realm's annotation processor generates (models often keep their
// fields private).
package io.realm

import io.realm.annotations.PrimaryKey
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap

internal object ModelFields {
    private val cache = ConcurrentHashMap<Class<*>, List<Field>>()

    /** The persisted fields of a model class and its model superclasses. */
    fun of(clazz: Class<*>): List<Field> = cache.getOrPut(clazz) {
        generateSequence(clazz) { it.superclass }
            .takeWhile { it != RealmObject::class.java && it != Any::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
            .onEach { it.isAccessible = true }
            .toList()
    }

    fun field(clazz: Class<*>, name: String): Field =
        of(clazz).firstOrNull { it.name == name }
            ?: throw IllegalArgumentException("Invalid query: field '$name' not found in class '${clazz.simpleName}'.")

    fun primaryKey(clazz: Class<*>): Field? = of(clazz).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }

    fun <T> newInstance(clazz: Class<T>): T =
        clazz.getDeclaredConstructor().apply { isAccessible = true }.newInstance()

    /** Fails early, as Realm does, for a path naming a field the model does not have. */
    fun checkPath(clazz: Class<*>, path: List<String>) {
        var current: Class<*> = clazz
        path.forEachIndexed { index, name ->
            val field = field(current, name)
            if (index < path.lastIndex) {
                current = linkTarget(field)
                    ?: throw IllegalArgumentException("Invalid query: field '$name' in class '${current.simpleName}' is not a link.")
            }
        }
    }

    /** Values found at a dotted path; links are followed and lists give one value per element. */
    fun valuesAt(obj: Any, path: List<String>): List<Any?> {
        val value = field(obj.javaClass, path.first()).get(obj)
        val rest = path.drop(1)
        val values: List<Any?> = if (value is RealmList<*>) value.toList() else listOf(value)
        if (rest.isEmpty()) return values
        return values.filterNotNull().flatMap { valuesAt(it, rest) }
    }

    private fun linkTarget(field: Field): Class<*>? = when {
        RealmObject::class.java.isAssignableFrom(field.type) -> field.type
        RealmList::class.java.isAssignableFrom(field.type) ->
            (field.genericType as? java.lang.reflect.ParameterizedType)
                ?.actualTypeArguments?.firstOrNull()
                ?.let { arg -> (arg as? Class<*>) ?: (arg as? java.lang.reflect.WildcardType)?.upperBounds?.firstOrNull() as? Class<*> }
        else -> null
    }
}
