/*
 * Adds an app version, sent under the JSON key "version", to the fields inherited from
 * AuthorizationData.
 */
package com.cyderel.smalloffice.retrofit.retrofitModel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class RegisterData(

        @Expose
        @SerializedName("version")
        var appVersion: String = "1.4.0.262"
) :AuthorizationData()
