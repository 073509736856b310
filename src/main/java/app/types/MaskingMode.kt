/*
 * Three masking modes carrying no data beyond name and ordinal.
 */
package app.types

enum class MaskingMode {
    ALL,
    NONE,
    CUSTOM
}
