package com.teldefen.arlottery

import android.content.ContentProvider
import android.content.pm.ProviderInfo
import org.robolectric.RuntimeEnvironment

/**
 * The host's part Robolectric leaves out: creating the manifest's ContentProviders. As on a device,
 * each provider is attached with the Application as its context (Robolectric's own
 * setupContentProvider attaches the application's base context instead).
 */
object AppHost {
    private const val PROVIDERS = "com.zenratro.common.internal.logic.providers"

    fun startProviders() {
        for (name in listOf("AppContextProvider", "LastActivityProvider")) {
            val provider = Class.forName("$PROVIDERS.$name").getDeclaredConstructor().newInstance() as ContentProvider
            provider.attachInfo(RuntimeEnvironment.getApplication(), ProviderInfo().apply {
                this.name = "$PROVIDERS.$name"
                authority = "com.teldefen.arlottery.$name"
            })
        }
    }
}
