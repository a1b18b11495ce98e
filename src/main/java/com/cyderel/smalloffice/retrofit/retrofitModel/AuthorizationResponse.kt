/*
 * Models the authorization reply that Gson builds from JSON: a status code and message,
 * installation and user identifiers, nested product, company and user details, affiliate codes and
 * an expiry string.
 */
package com.cyderel.smalloffice.retrofit.retrofitModel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin adds a no-argument constructor that Gson calls, and a
 * JSON key that is absent keeps its default.
 */
data class AuthorizationResponse(
        @Expose
        @SerializedName("responseCode")
        var responseCode:Int=0,

        @Expose
        @SerializedName("responseMessage")
        var responseMessage: String = "OK",

        @Expose
        @SerializedName("serverInstallationId")
        var serverInstallationId: String="",

        @Expose
        @SerializedName("productDetails")
        var productDetails: ProductDetails = ProductDetails(),

        @Expose
        @SerializedName("timestamp")
        var timestamp:String="",

        @Expose
        @SerializedName("userId")
        var userId:String="",

        @Expose
        @SerializedName("emailAddress")
        var emailAddress:String="",

        @Expose
        @SerializedName("companyDetails")
        var companyDetails: CompanyDetails = CompanyDetails(""),

        @Expose
        @SerializedName("userDetails")
        var userDetails: UserDetails = UserDetails("", ""),

        @Expose
        @SerializedName("affilCode")
        var affilCode:String="cyderel",

        @Expose
        @SerializedName("subAffiliate")
        var subAffiliate:String="bullguardsmo",
        @Expose
        @SerializedName("expires")
        var expires:String="2020-01-18T14:15:01.2778181+02:00"
)
