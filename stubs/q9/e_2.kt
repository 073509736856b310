// Stand-in for the marketing SDK's entry point (minified q9.e_2, as the plugin calls it): i(app,
// config) sets the SDK up, h() is the instance set up last (throws before any set-up), q() starts
// it; the instance keeps the user it is told about (B: user id, A: email, r: registered user) and
// the events reported to it (u: screen visit, s: custom event), each stamped with the user known
// at that time. Nothing leaves the process.
package q9

import android.app.Application

class e_2 private constructor(val application: Application, val config: f_2) {

    /** One reported event: its kind ("screen_visit" or "custom_event"), name and attributes. */
    data class Event(val kind: String, val name: String, val attributes: Map<String, Any?>, val userId: String?, val time: Long)

    var started = false
        private set
    var userId: String? = null
        private set
    var email: String? = null
        private set
    var registered = false
        private set
    private val reported = mutableListOf<Event>()

    val events: List<Event>
        get() = synchronized(reported) { reported.toList() }

    /** Starts the SDK; events are kept from then on. */
    fun q() {
        started = true
    }

    fun B(userId: String) {
        this.userId = userId
    }

    fun A(email: String) {
        this.email = email
    }

    /** A registered user: both values replace the current ones (null clears them). */
    fun r(userId: String?, email: String?) {
        this.userId = userId
        this.email = email
        registered = true
    }

    fun u(screenTitle: String, screenCategory: String?) {
        report("screen_visit", screenTitle, mapOf("category" to screenCategory))
    }

    fun s(name: String, parameters: Map<String, Any>) {
        report("custom_event", name, HashMap<String, Any?>(parameters))
    }

    private fun report(kind: String, name: String, attributes: Map<String, Any?>) {
        check(started) { "The SDK is not started" }
        synchronized(reported) { reported.add(Event(kind, name, attributes, userId, System.currentTimeMillis())) }
    }

    companion object {
        @Volatile
        private var instance: e_2? = null

        /** Sets the SDK up for [application] with [config]; a new set-up replaces the previous one. */
        @JvmStatic
        fun i(application: Application, config: f_2) {
            instance = e_2(application, config)
        }

        @JvmStatic
        fun h(): e_2 = instance ?: throw IllegalStateException("The SDK is not set up: call i(application, config) first")
    }
}
