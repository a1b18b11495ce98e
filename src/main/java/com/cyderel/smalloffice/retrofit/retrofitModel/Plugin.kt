/*
 * Single-field Gson model holding a plugin name, empty by default.
 */
package com.cyderel.smalloffice.retrofit.retrofitModel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Plugin(@Expose @SerializedName("name") var name: String = "")
