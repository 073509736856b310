/*
 * The constructor registers the application and builds the repository with a logger that collects
 * errors. It then deletes the rows of seven model types in one transaction.
 */
package data.repository

import app.core.Logger
import app.core.SessionStore
import app.lifecycle.ApplicationHolder
import app.model2.AccountSettings
import io.realm.Realm
import kotlinx.coroutines.Dispatchers
import org.robolectric.RuntimeEnvironment

/**
 * The storage tests' RealmRepository, built as SdkCore builds it over an emptied store, with a
 * logger that keeps each error it is given.
 */
class StorageTestRepository {
    /**
     * Holds "message: error" strings, and the tests expect this list to stay empty.
     */
    val errors = mutableListOf<String>()
    private val logger = object : Logger {
        override fun log(message: String, error: Throwable?) {
            // Messages logged without a throwable are not kept.
            if (error != null) errors += "$message: $error"
        }
    }

    val repository: RealmRepository

    init {
        // The application holder is set before the builder runs, and the builder gets the same
        // application as its context.
        ApplicationHolder.setApplication(RuntimeEnvironment.getApplication())
        repository = RealmRepository.builder()
            .setAppContext(RuntimeEnvironment.getApplication())
            .setRealmContext(Dispatchers.IO)
            .setSessionDataSource(SessionStore)
            .setLogger(logger)
            .build()
        // The tables are cleared in one transaction, so every StorageTestRepository starts from an
        // empty store whatever earlier tests left behind.
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { r ->
                r.where(AccountSettings::class.java).findAll().deleteAllFromRealm()
                r.where(app.model2.Session::class.java).findAll().deleteAllFromRealm()
                r.where(app.model2.PerformanceTrace::class.java).findAll().deleteAllFromRealm()
                r.where(app.model2.EventRecord::class.java).findAll().deleteAllFromRealm()
                r.where(app.model2.FeatureFlag::class.java).findAll().deleteAllFromRealm()
                r.where(app.model2.Screen::class.java).findAll().deleteAllFromRealm()
                r.where(app.model2.Screenshot::class.java).findAll().deleteAllFromRealm()
            }
        }
    }
}
