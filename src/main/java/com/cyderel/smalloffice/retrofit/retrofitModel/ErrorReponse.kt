/*
 * Gson model for an error body with a numeric code and a message.
 */
package com.cyderel.smalloffice.retrofit.retrofitModel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ErrorReponse (){

    /**
     * The property is spelled reponseCode but maps to the JSON key responseCode.
     */
    @Expose @SerializedName("responseCode")  var reponseCode : Int = 0
    @Expose @SerializedName("responseMessage")  var responseMessage : String = ""

}
