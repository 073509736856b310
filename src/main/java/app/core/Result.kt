package app.core

/**
 * Result
 *
 * Sealed class containing models for a successful and unsuccessful response.
 *
 * @see [Expected]
 * @see [Unexpected]
 */
sealed class Result<out T> {
    /**
     * Expected
     *
     * Class to represent an expected or successful response.
     *
     * @param T <T> Generic type for [result]
     * @param result The expected result of the response
     */
    data class Expected<T>(val result: T) : app.core.Result<T>()

    /**
     * Unexpected Result
     *
     * Class to represent an unexpected or unsuccessful response.
     *
     * @property code HTTP Code optional. [Int]
     * @property message String error message.
     */
    data class Unexpected(
        val code: Int = 500,
        val message: String,
    ) : app.core.Result<Nothing>()
}
