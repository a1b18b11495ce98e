/*
 * Carries clientInstallationId, which has no default, serialized under the JSON key installGUID.
 */
package com.cyderel.smalloffice.retrofit.retrofitModel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class PingServerData (@Expose @SerializedName("installGUID") var clientInstallationId : String)
