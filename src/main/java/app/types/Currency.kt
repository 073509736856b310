package app.types

/**
 * Currency of a goal's value, by its code (for example "EUR"). [EMPTY] means no currency.
 */
data class Currency(val code: String) {
    companion object {
        val EMPTY = Currency("")
    }
}
