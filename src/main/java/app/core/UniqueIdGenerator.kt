package app.core

import java.util.UUID

/**
 * Unique ID Generator
 *
 * Object responsible for generating unique IDs in the form of Strings.
 */
object UniqueIdGenerator {
    /**
     * Generate a unique ID
     *
     * Taking unique UUID from [UUID.randomUUID], removing its dashes,
     * upper-casing it and appending its first two characters.
     *
     * @return Unique ID String
     */
    fun generate(): String = UUID.randomUUID().toString().replace("-", "").uppercase().run {
        // The result is 34 characters: 32 uppercase hex digits, then the first two repeated.
        this + substring(0, 2)
    }
}
