/*
 * Parses the stored preference map from a stream, rethrowing protobuf parse failures as
 * CorruptionException, the type DataStore hands to a corruption handler such as
 * ReplaceFileCorruptionHandler.
 */
package preferences

import androidx.datastore.core.CorruptionException
import androidx.datastore.preferences.PreferencesProto
import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException
import java.io.InputStream

internal class PreferencesSerializer {
    companion object {
        @Throws(CorruptionException::class)
        fun readFrom(input: InputStream): PreferencesProto.PreferenceMap {
            try {
                return PreferencesProto.PreferenceMap.parseFrom(input)
            } catch (exception: InvalidProtocolBufferException) {
                throw CorruptionException("Unable to parse preferences proto.", exception)
            }
        }
    }
}
