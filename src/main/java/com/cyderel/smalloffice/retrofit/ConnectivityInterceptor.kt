/*
 * Stops every OkHttp request before it reaches the network when NetworkUtils reports the device
 * offline, throwing NoConnectivityException; otherwise the request is rebuilt unchanged and passed
 * on.
 */
package com.cyderel.smalloffice.retrofit

import android.content.Context
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class ConnectivityInterceptor(ctx: Context) : Interceptor {
    private var context: Context = ctx

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response? {
        if (!NetworkUtils.isOnline(context)) {
            throw NoConnectivityException()
        }
        val builder: Request.Builder = chain.request().newBuilder()
        return chain.proceed(builder.build())
    }

}
