/*
 * Treats only 500, 502, 503 and 504 as server errors; 501 and other 5xx codes return false.
 */
package app.screenshot

class HttpStatusCodes {
    companion object {
        fun isServerError(statusCode: Int): Boolean {
            return statusCode == 500 ||
                    statusCode == 502 ||
                    statusCode == 503 ||
                    statusCode == 504
        }
    }
}
