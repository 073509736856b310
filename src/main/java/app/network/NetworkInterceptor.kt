package app.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Network interceptor of the API clients: every API answers in JSON, so a request that names no
 * Accept type asks for JSON.
 */
class NetworkInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.header("Accept") != null) {
            return chain.proceed(request)
        }
        return chain.proceed(request.newBuilder().header("Accept", "application/json").build())
    }
}
