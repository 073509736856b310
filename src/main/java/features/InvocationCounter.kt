/*
 * Holds one process-wide count that only increment raises, by one.
 */
package features

object InvocationCounter {
    var counter: Int = 0
        private set

    fun increment() {
        counter += 1
    }
}
