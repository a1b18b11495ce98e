/*
 * Decides which registration token the app keeps, asking the Play install referrer only when no
 * usable token is already saved. setUp checks SharedPreferences first: a real token is just copied
 * into the internal file if that file is empty, otherwise an InstallReferrerClient is built and
 * connected. On an OK connection getInstallReferrer takes the token after the first '=' of the
 * referrer and saves either it or the file's token to SharedPreferences. The client lives in a
 * companion field shared by both steps, so setUp must run first.
 */
package com.cyderel.smalloffice.helpers

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.cyderel.smalloffice.BGSmallOfficeApp
import com.cyderel.smalloffice.SmallOfficeUtilsConstants

class InstallReferrerHelper {
    companion object {
        const val TAG = "InstallReferrerHelper"

        /**
         * Assigned only in setUp's referrer branch; reading it in getInstallReferrer before that
         * assignment throws UninitializedPropertyAccessException.
         */
        private lateinit var referrerClient: InstallReferrerClient;

        /**
         * Write token registration in file and store it in SharedPrefferences
         * Checks string that come from GOOGLE API Install Referrer. If this string is generic
         * store the token registration from the internal file in SharedPreferences
         */
        internal fun getInstallReferrer(context: Context) {
            val response = referrerClient!!.installReferrer
            val referrerUrl = response.installReferrer
            // substringAfter splits at the first '=' and returns the whole string when there is
            // none, e.g. 'utm_source=google-play&utm_medium=organic' gives
            // 'google-play&utm_medium=organic' and 'code=ABC123' gives 'ABC123'.
            val tokenRegistration = referrerUrl.substringAfter("=")
            val tokenRegistrationInternalFile = SmallOfficeUtilsConstants.readTokenRegistrationFromInternalFile(context)

            // The organic value carries no campaign token, so the token already kept in the
            // internal file is saved instead; this comparison ignores case.
            if (tokenRegistration.equals("google-play&utm_medium=organic", ignoreCase = true)) {
                //Used to set token registration read from the internal file in SharedPreferences.
                SmallOfficeUtilsConstants.saveBackendTokenToSharedPreferences(context, tokenRegistrationInternalFile);
            } else {
                SmallOfficeUtilsConstants.saveBackendTokenToSharedPreferences(context, tokenRegistration);
                // The file is rewritten only when it already holds a different, non-empty token
                // and external storage is writable; this equality check is case-sensitive.
                if(!(tokenRegistration.equals(tokenRegistrationInternalFile)) &&
                        tokenRegistrationInternalFile.length > 0 && BGSmallOfficeApp.isExternalStorageWritable()) {
                    SmallOfficeUtilsConstants.writeTokenInInternalFile(context, tokenRegistration);
                }
            }
        }

        private fun storeTokenInInternalFileIfEmpty(context: Context, tokenRegistration: String) {
            val tokenInFile = SmallOfficeUtilsConstants.readTokenRegistrationFromInternalFile(context)
            // Only an empty file is filled, so a token already on file is never overwritten from
            // here.
            if(tokenInFile!=null && tokenInFile.isEmpty() && BGSmallOfficeApp.isExternalStorageWritable()){
                SmallOfficeUtilsConstants.writeTokenInInternalFile(context, tokenRegistration)
            }
        }

        fun setUp(context: Context) {
            val tokenRegistration = SmallOfficeUtilsConstants.getBackendRegistrationTokenFromSharedPreferences(context)

            // A non-empty token other than the organic value counts as already registered, so the
            // referrer service is not queried again.
            if(tokenRegistration!=null && tokenRegistration.isNotEmpty() &&
                    !(tokenRegistration.equals("google-play&utm_medium=organic", ignoreCase = true))){
                //Used to write the existing token registration in the internal file if none is stored there yet.
                storeTokenInInternalFileIfEmpty(context, tokenRegistration);
            }
            else {

                referrerClient = InstallReferrerClient.newBuilder(context).build()
                referrerClient!!.startConnection(object : InstallReferrerStateListener {
                    override fun onInstallReferrerSetupFinished(responseCode: Int) {
                        // This callback runs asynchronously after startConnection; only OK reads
                        // the referrer, while every other code and a disconnect leave the stored
                        // tokens unchanged. The connection is ended after any code.
                        when (responseCode) {
                            InstallReferrerClient.InstallReferrerResponse.OK -> {
                                getInstallReferrer(context);
                            }
                            InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                            }
                            InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                            }
                        }
                        referrerClient!!.endConnection()
                    }

                    override fun onInstallReferrerServiceDisconnected() {
                    }
                })
            }
        }

    }
}
