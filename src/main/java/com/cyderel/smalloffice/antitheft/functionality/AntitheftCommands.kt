/*
 * Maps each anti-theft action to the command string that ProcessCommands compares against incoming
 * commands.
 */
package com.cyderel.smalloffice.antitheft.functionality

enum class AntitheftCommands(val command:String) {
    Locate("mobile-locate"),
    Wipe("mobile-wipe"),
    Scream("mobile-scream"),
    Lock("mobile-lock"),
    Unlock("mobile-unlock");


}
