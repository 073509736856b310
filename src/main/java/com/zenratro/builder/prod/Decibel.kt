/*
 * Holds one shared Sdk.LazySdk and the CollectionClient read from it when the object loads.
 */
package com.zenratro.builder.prod

import androidx.annotation.Keep
import client.CollectionClient
import app.sdk.Sdk

object Decibel {
    @JvmField
    val builder: Sdk = Sdk.LazySdk()

    @JvmField
    @Keep
    var sdk: CollectionClient = builder.getSdk()
}
