/*
 * Describes a product as a Gson-mapped record. Each property is exposed under its own JSON key,
 * and the default values describe a trial subscription when no arguments are passed.
 */
package com.cyderel.smalloffice.retrofit.retrofitModel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor. The plugins
 * list starts empty.
 */
data class ProductDetails(

        @Expose
        @SerializedName("pid")
        var pid: String = "44",

        @Expose
        @SerializedName("subscriptionPeriod")
        var subscriptionPeriod: String = "",

        @Expose
        @SerializedName("subscriptionType")
        var subscriptionType: String = "TRIAL",

        @Expose
        @SerializedName("supportType")
        var supportType: String = "SUPPORT",

        @Expose
        @SerializedName("pcLicenses")
        var pcLicenses: String = "15",

        @Expose
        @SerializedName("affiliate")
        var affiliate: String = "examplevendor",

        @Expose
        @SerializedName("plugins")
        var plugins: List<Plugin> = arrayListOf()
)
