// Stand-in for Realm's io.realm.annotations.PrimaryKey: marks the field Realm.createObject keys a model by.
package io.realm.annotations

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class PrimaryKey
