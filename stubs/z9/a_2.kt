// Stand-in for the marketing SDK's log level (minified z9.a_2, as the plugin calls it): the levels,
// and f(name), which parses a level name (any case) and throws IllegalArgumentException for an
// unknown one.
package z9

enum class a_2 {
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
    NONE;

    companion object {
        @JvmStatic
        fun f(name: String): a_2 = valueOf(name.trim().uppercase())
    }
}
