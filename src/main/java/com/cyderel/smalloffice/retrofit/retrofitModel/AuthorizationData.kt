/*
 * Describes the authorization payload that Gson turns into JSON: fixed defaults for the
 * identifiers, affiliates and language, plus platform and device objects that callers must assign.
 */
package com.cyderel.smalloffice.retrofit.retrofitModel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

open class AuthorizationData{
    @Expose
    @SerializedName("cid")
    open var cid="52"

    @Expose
    @SerializedName("affiliate")
    open var affiliate="bullguardsmo"

    @Expose
    @SerializedName("subAffiliate")
    open var subAffiliate="bullguardsmo"

    @Expose
    @SerializedName("uuid")
    open var uuid: String? ="FIREBASE_UUID"

    @Expose
    @SerializedName("languageLCID")
    open var languageLCID=1033

    @Expose
    @SerializedName("platformInfo")
    open lateinit var platformInfo: PlatformInfo

    /**
     * The JSON key is "details", not "deviceInfo".
     */
    @Expose
    @SerializedName("details")
    open lateinit var deviceInfo: DeviceInfo
}
