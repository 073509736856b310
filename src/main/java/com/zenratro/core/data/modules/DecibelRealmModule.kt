/*
 * Declares a Realm library module that groups the seven model classes imported here, so a Realm
 * configuration can take exactly these entity types as one set.
 */
package com.zenratro.core.data.modules

import io.realm.annotations.RealmModule
import app.model2.AccountSettings
import app.model2.EventRecord
import app.model2.FeatureFlag
import app.model2.PerformanceTrace
import app.model2.Screen
import app.model2.Screenshot
import app.model2.Session

@RealmModule(
    library = true,
    classes = [
        AccountSettings::class,
        FeatureFlag::class,
        Session::class,
        PerformanceTrace::class,
        EventRecord::class,
        Screen::class,
        Screenshot::class
    ]
)
class DecibelRealmModule
