package com.pridarex.app

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService

/** Keeps the push token where NotificationPermissionsActivity reads it. */
class PushMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
            .edit().putString("FCM_TOKEN", token).apply()
    }
}
