/*
 * Receives Firebase Cloud Messaging pushes and turns their data payloads into commands. When a
 * message carries a data map, the whole map goes to the ProcessCommands singleton, with this
 * service as the context. A refreshed registration token is passed to sendRegistrationToServer and
 * then saved to shared preferences, in that order.
 */
package com.cyderel.smalloffice.firebase

import android.util.Log
import com.cyderel.smalloffice.BGLog
import com.cyderel.smalloffice.SmallOfficeUtilsConstants
import com.cyderel.smalloffice.antitheft.functionality.ProcessCommands
import com.firebase.jobdispatcher.FirebaseJobDispatcher
import com.firebase.jobdispatcher.GooglePlayDriver
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class BGFirebaseService : FirebaseMessagingService() {

    private val TAG = "MyFirebaseMsgService"

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Expects a message that has a sender: the !! operator throws otherwise.
        BGLog.Log(TAG, "From: " + remoteMessage.from!!, Log.DEBUG)
        // Handle data payload of FCM messages.
        if (remoteMessage.data.isNotEmpty()) {
            // Only the "command" key is read here, and only for the log. Every key in the map
            // still reaches ProcessCommands.
            val command = remoteMessage.data["command"]
            BGLog.Log(
                TAG, "Message data payload: $command", Log.DEBUG
            )
            // The command runs directly in this callback and is not deferred to a scheduled job.
            handleNow(remoteMessage.data)
        }
    }


    override fun onNewToken(token: String) {
        sendRegistrationToServer(token)
        // Keeps the latest token in shared preferences so other code can read it after this
        // callback returns.
        SmallOfficeUtilsConstants.saveFCMTokenToSharedPrefs(token, this)

    }

    private fun sendRegistrationToServer(token: String?) {
    }

    private fun handleNow(remoteMessageData: MutableMap<String, String>) {
        ProcessCommands.instance.processCommand(
            this,
            remoteMessageData
        )
    }

    private fun scheduleJob() {
        val dispatcher = FirebaseJobDispatcher(GooglePlayDriver(this))
        val myJob = dispatcher.newJobBuilder()
            .setService(BGJobFirebaseJava::class.java) // the JobService that will be called
            .setTag("my-job-tag")        // uniquely identifies the job
            .build()

        dispatcher.schedule(myJob)
    }
}
