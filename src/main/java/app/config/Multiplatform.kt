/*
 * Describes the host platform; defaults give ANDROID, a fixed version, empty language.
 */
package app.config

import app.types.Platform

data class Multiplatform(
    val type: Platform = Platform.ANDROID,
    val version: String = "1.11.0",
    val language: String = ""
)
