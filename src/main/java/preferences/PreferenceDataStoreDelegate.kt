/*
 * Backs a Context extension property with a DataStore created on first read and reused afterwards.
 * The instance is built against the application context, so whichever Context reads first, every
 * later read gets the same store, file and scope.
 */
package preferences

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.CoroutineScope

internal class PreferenceDataStoreDelegate(
    private val name: String,
    private val corruptionHandler: ReplaceFileCorruptionHandler<Preferences>?,
    private val produceMigrations: (Context) -> List<DataMigration<Preferences>>,
    private val scope: CoroutineScope
) : ReadOnlyProperty<Context, DataStore<Preferences>> {

    private val lock = Any()

    @Volatile
    private var cachedDataStore: DataStore<Preferences>? = null

    override fun getValue(thisRef: Context, property: KProperty<*>): DataStore<Preferences> {
        var value = cachedDataStore
        if (value == null) {
            // Double-checked locking so the DataStore is created only once
            synchronized(lock) {
                if (cachedDataStore == null) {
                    val applicationContext = thisRef.applicationContext
                    cachedDataStore = PreferenceDataStoreFactory.create(
                        corruptionHandler = corruptionHandler,
                        migrations = produceMigrations(applicationContext),
                        scope = scope,
                        produceFile = {
                            applicationContext.preferencesFile(name)
                        }
                    )
                }
                value = cachedDataStore!!
            }
        }
        // Reading the field once into value avoids a second volatile read on the fast path.
        return value!!
    }
}
