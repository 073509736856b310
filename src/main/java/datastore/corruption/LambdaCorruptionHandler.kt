package datastore.corruption

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.CorruptionHandler

/**
 * A CorruptionHandler that invokes a lambda to produce a new value when corruption occurs.
 */
class LambdaCorruptionHandler<T>(
    private val produceNewData: (CorruptionException) -> T
) : CorruptionHandler<T> {
    override suspend fun handleCorruption(ex: CorruptionException): T {
        // The lambda's result replaces the corrupt data; if the lambda throws, that exception
        // propagates.
        return produceNewData(ex)
    }
}
