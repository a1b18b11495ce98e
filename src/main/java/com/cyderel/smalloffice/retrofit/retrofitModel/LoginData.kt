/*
 * Adds serverInstallationId, empty by default, to AuthorizationData; generated equals and hashCode
 * ignore inherited properties.
 */
package com.cyderel.smalloffice.retrofit.retrofitModel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class LoginData (@Expose @SerializedName("serverInstallationId") var serverInstallationId : String = "") : AuthorizationData()
