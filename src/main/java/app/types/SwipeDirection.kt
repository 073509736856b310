/*
 * Swipe directions as inclusive degree ranges; VT2B is split across the wrap at 0.
 */
package app.types

enum class SwipeDirection(val angleRange: IntRange) {
    VT2B_FIRST(0..45),
    VT2B_SECOND(315..359),
    HL2R(45..135),
    VB2T(135..225),
    HR2L(225..315)
}
