/*
 * Declares the two Retrofit calls for a mobile device: registration and login each POST their data
 * object as the request body and return an AuthorizationResponse.
 */
package com.cyderel.smalloffice.retrofit

import com.cyderel.smalloffice.retrofit.retrofitModel.AuthorizationResponse
import com.cyderel.smalloffice.retrofit.retrofitModel.LoginData
import com.cyderel.smalloffice.retrofit.retrofitModel.RegisterData
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface AuthorizationService
{
    @POST("api/v1/smo/devices/registermobile")
    fun registerUser(@Body registerData: RegisterData?): Call<AuthorizationResponse>

    @POST("api/v1/smo/devices/loginmobile")
    fun loginUser(@Body loginData: LoginData?): Call<AuthorizationResponse>

}
