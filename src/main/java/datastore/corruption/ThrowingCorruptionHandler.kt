package datastore.corruption

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.CorruptionHandler

/**
 * A CorruptionHandler that simply rethrows the CorruptionException.
 */
class ThrowingCorruptionHandler<T> : CorruptionHandler<T> {
    override suspend fun handleCorruption(ex: CorruptionException): T {
        // Rethrowing makes the read fail with the original exception instead of recovering.
        throw ex
    }
}
