/*
 * Four gesture directions, each paired with a short lowercase string code.
 */
package app.types

enum class GestureDirection(val value: String) {
    VT2B("vt2b"),
    HL2R("hl2r"),
    VB2T("vb2t"),
    HR2L("hr2l"),
}
