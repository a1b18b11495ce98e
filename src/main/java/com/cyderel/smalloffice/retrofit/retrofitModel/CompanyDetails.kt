/*
 * Carries a company's name and numeric country id, with the JSON key countryID mapped to the
 * property countryId.
 */
package com.cyderel.smalloffice.retrofit.retrofitModel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class CompanyDetails(
        @Expose
        @SerializedName("name")
        var name:String,

        @Expose
        @SerializedName("countryID")
        var countryId:Int=0
)
