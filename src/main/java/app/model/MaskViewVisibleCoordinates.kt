/*
 * Plain holder for four float edge values, with no serialization annotations.
 */
package app.model

data class MaskViewVisibleCoordinates(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
)
