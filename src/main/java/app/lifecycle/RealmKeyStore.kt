/*
 * Returns a 64-byte key kept in SharedPreferences as Base64, creating and saving a random one on
 * first use so later calls return the same bytes.
 */
package app.lifecycle

import android.content.SharedPreferences
import android.util.Base64
import java.security.SecureRandom

class RealmKeyStore(private val prefs: SharedPreferences) {
    fun getOrCreateRealmKey(): ByteArray {
        // An empty default means no stored key, which triggers generation.
        val stringValue = prefs.getString(REALM_PREF_KEY, "")!!
        return if (stringValue.isEmpty()) {
            val byteValue = ByteArray(64).also { SecureRandom().nextBytes(it) }
            Base64.encodeToString(byteValue, Base64.DEFAULT).apply {
                prefs.edit().putString(REALM_PREF_KEY, this).apply()
            }
            byteValue
        } else
            Base64.decode(stringValue, Base64.DEFAULT)
    }

    companion object {
        private const val REALM_PREF_KEY = "decibel.realm_key"
    }
}
