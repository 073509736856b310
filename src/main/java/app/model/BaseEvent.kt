package app.model

/**
 * Base of the events stored for a screen. RealmRepository turns each subtype into a record of its
 * own event type; the subtypes carry their own serializers.
 */
abstract class BaseEvent
