/*
 * Pairs a failed request's status code with its endpoint URL, both as strings.
 */
package errors

data class ScreenHttpError(
    val statusCode: String,
    val endpointUrl: String,
)
