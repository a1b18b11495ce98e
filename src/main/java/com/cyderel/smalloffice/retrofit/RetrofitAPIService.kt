/*
 * Declares the Retrofit calls the device makes to its management backend: posting events,
 * locations and pings under a per-installation path, fetching active tasks and settings, and
 * confirming received commands. Each method returns a Call that does nothing until executed or
 * enqueued; most send a prebuilt RequestBody and hand back the raw ResponseBody for callers to
 * parse.
 */
package com.cyderel.smalloffice.retrofit

import com.cyderel.smalloffice.antivirus.EventsAntivirus.EventProgressUpdate
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface RetrofitAPIService {
    /**
     * A leading slash makes Retrofit discard any path in the base URL, so this requests the root
     * of the base URL's host.
     */
    @GET("/") fun haveInternetConnection(): Call<Void>

    /**
     * Several methods below post to this same events path, so the server can tell them apart only
     * by the body's content, not by the method name.
     */
    @POST("api/v1/smo/devices/{clientInstallationId}/events")
    fun postAntivirusCleanByUserDeviceEvents(@Path("clientInstallationId") clientInstallationId: String?, @Body body: RequestBody): Call<ResponseBody>

    @POST("api/v1/smo/devices/{clientInstallationId}/events/{eventId}")
    fun updateEventById(@Path("clientInstallationId") clientInstallationId: String, @Path("eventId") eventId: String, @Body body: RequestBody): Call<ResponseBody>

    @POST("api/v1/smo/devices/{clientInstallationId}/events")
    fun postAntivirusEventDeviceStatus(@Path("clientInstallationId") clientInstallationId: String?, @Body body: RequestBody): Call<ResponseBody>


    @POST("api/v1/smo/devices/{installGuid}/locations")
    fun uploadLocation(@Path("installGuid") clientInstallationId: String?, @Body body: RequestBody): Call<ResponseBody>



    @POST("api/v1/smo/devices/{clientInstallationId}/events")
    fun updateAntitheftStatus(@Path("clientInstallationId") clientInstallationId: String?, @Body body: RequestBody): Call<ResponseBody>


    @POST("api/v1/smo/devices/{clientInstallationId}/events")
    fun updateAntitheftCommandStatus(@Path("clientInstallationId") clientInstallationId: String?, @Body body: RequestBody): Call<ResponseBody>

    @POST("api/v1/smo/devices/{clientInstallationId}/events")
    fun uploadUninstallEvent(@Path("clientInstallationId") clientInstallationId: String?, @Body body: RequestBody): Call<ResponseBody>

    /**
     * Like the other leading-slash paths, this resolves from the host root rather than relative to
     * the base URL's path.
     */
    @PUT("/api/v1/ClientCommunication/ConfirmCommandReceived")
    fun updateTaskAndCommandStatus(@Body body: RequestBody): Call<ResponseBody>

    @GET("/api/v1/smo/tasks/endpoint/{clientInstallationId}/getActiveTasks")
    fun getActiveTasks(@Path("clientInstallationId") clientInstallationId: String): Call<ResponseBody>

    @POST("api/v1/smo/devices/{clientInstallationId}/events")
    fun syncSettingsFromClientToServer(@Path("clientInstallationId") clientInstallationId: String?, @Body body: RequestBody): Call<ResponseBody>


    @GET("api/v1/smo/device/{installGuid}/settings/androidos")
    fun syncSettingsFromServer(@Path("installGuid") clientInstallationId: String?): Call<ResponseBody>

    @POST("api/v1/smo/devices/{clientInstallationId}/events")
    fun uploadDeviceNameChangeEvent(@Path("clientInstallationId") clientInstallationId: String?, @Body body: RequestBody): Call<ResponseBody>

    @POST("api/v1/smo/devices/{clientInstallationId}/ping")
    fun pingServer(@Path("clientInstallationId") clientInstallationId: String?, @Body body: RequestBody): Call<ResponseBody>


    /**
     * Takes an EventProgressUpdate object instead of a RequestBody, so the Retrofit instance needs
     * a converter able to serialize it.
     */
    @POST("api/v1/smo/devices/{clientInstallationId}/events")
    fun updateAntivirusScanningProgressEvent(@Path("clientInstallationId") clientInstallationId: String?, @Body body: EventProgressUpdate): Call<ResponseBody>


}
