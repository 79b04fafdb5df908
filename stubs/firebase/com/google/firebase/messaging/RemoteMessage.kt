// Stand-in for Firebase Cloud Messaging's RemoteMessage (Firebase can't be had here): a received message's data.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
