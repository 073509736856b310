/*
 * Maps a store name such as settings to settings.preferences_pb under DataStore's directory.
 */
package preferences

import android.content.Context
import androidx.datastore.dataStoreFile
import java.io.File

internal fun Context.preferencesFile(name: String): File = dataStoreFile("${name}.preferences_pb")
