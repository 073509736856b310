/*
 * Shows a static splash layout until a "finish_activity" broadcast arrives, which the receiver
 * field answers by finishing the activity. The receiver starts listening in onCreate, once the
 * layout is set.
 */
package com.teldefen.arlottery

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class SplashScreenActivity : AppCompatActivity() {
    private var finishReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The action check repeats the filter, so any other action is ignored.
            if (intent.action == "finish_activity") {
                finish()
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
        // Exported, so "finish_activity" broadcasts sent by other apps also reach this receiver.
        registerReceiver(finishReceiver, IntentFilter("finish_activity"), Context.RECEIVER_EXPORTED)
    }
}
