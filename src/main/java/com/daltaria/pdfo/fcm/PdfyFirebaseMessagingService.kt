package com.daltaria.pdfo.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PdfyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Defers entirely to the base class; nothing in the message is read here.
     */
    override fun onMessageReceived(p0: RemoteMessage) {
        super.onMessageReceived(p0)
    }
}
