/*
 * Holds the task list read from the "tasks" key. The private setter leaves filling it to Gson, and
 * it stays null when the key is absent.
 */
package com.cyderel.smalloffice.antitheft.functionality

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ActiveTasks {
    @SerializedName("tasks")
    @Expose
    var tasks:ArrayList<TasksData>? = null
        private set


}
