/*
 * Entry point for pushed commands. The payload map's "command" entry holds JSON that Gson parses
 * into ReceivedCommands, and the command name then selects a handler. Login and task sync go
 * through RetrofitUtils, and the five anti-theft commands go to the shared ExecuteCommands
 * instance with the whole parsed command. Settings sync goes to CommandExecutor. A name that
 * matches no branch is logged and otherwise ignored.
 */
package com.cyderel.smalloffice.antitheft.functionality

import android.content.Context
import android.util.Log

import com.cyderel.smalloffice.BGLog
import com.cyderel.smalloffice.retrofit.RetrofitUtils
import com.google.gson.Gson

class ProcessCommands {

    companion object {
        /**
         * Shared instance, created when the companion is first used. The class keeps no state, so
         * any instance behaves the same.
         */
        val instance = ProcessCommands()
        const val COMMAND_TAG = "command"
        const val TAG = "ProcessCommands"
        const val LOGIN_COMMAND = "login"
        const val SYNC_TASK = "sync-tasks"
        const val SYNC_SETTINGS = "sync-settings"
        const val UPDATE = "update"
        const val QUICK_SCAN = "quickscan"
        const val FULL_SCAN = "fullscan"


    }

    // Dispatches a pushed command to its handler
    fun processCommand(ctx: Context, commandPayload: Map<String, String>) {

        BGLog.Log(TAG, "ProcessCommands now !", Log.DEBUG)
        val gson = Gson()
        val receivedCommands: ReceivedCommands =
            gson.fromJson(commandPayload.get(COMMAND_TAG).toString(), ReceivedCommands::class.java)

        BGLog.Log(
            TAG,
            "Command Received : " + receivedCommands.command, Log.DEBUG
        )
        // when compares the strings by equality, so a command name must match exactly, including
        // case. For example, "mobile-lock" reaches the lock branch, but "Mobile-Lock" matches
        // nothing.
        when (receivedCommands.command) {
            LOGIN_COMMAND -> {
                RetrofitUtils.doLogin(ctx, false)
            }
            SYNC_TASK -> {
                RetrofitUtils.getActiveTasks(ctx)
            }
            AntitheftCommands.Lock.command -> {
                ExecuteCommands.getInstance(ctx).execute(receivedCommands)
            }
            AntitheftCommands.Locate.command -> {
                ExecuteCommands.getInstance(ctx).execute(receivedCommands)
            }
            AntitheftCommands.Wipe.command -> {
                ExecuteCommands.getInstance(ctx).execute(receivedCommands)
            }
            AntitheftCommands.Scream.command -> {
                ExecuteCommands.getInstance(ctx).execute(receivedCommands)
            }
            AntitheftCommands.Unlock.command -> {
                ExecuteCommands.getInstance(ctx).execute(receivedCommands)
            }
            SYNC_SETTINGS -> {
                CommandExecutor.syncSettingsFromServerToClient(
                    ctx,
                    "COMMAND_SYNC_SETTINGS"
                );
            }
        }

    }

}
