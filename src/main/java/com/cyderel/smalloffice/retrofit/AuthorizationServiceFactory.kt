/*
 * Builds the Retrofit services that talk to the management backend. The base URL is the string
 * resource server_base_url; every request goes through ConnectivityInterceptor and carries the
 * backend token in its Authorization header. Gson converts AuthorizationResponse replies and
 * object bodies such as EventProgressUpdate. Callbacks of enqueued calls run on the main thread, as
 * Retrofit does by itself only when it finds the Dalvik VM (the callers start screens from them).
 */
package com.cyderel.smalloffice.retrofit

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.cyderel.smalloffice.R
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class AuthorizationServiceFactory {

    companion object {

        /**
         * A null token sends no Authorization header.
         */
        private fun buildRetrofit(token: String?, ctx: Context): Retrofit {
            val client = OkHttpClient.Builder()
                    .addInterceptor(ConnectivityInterceptor(ctx))
                    .addInterceptor(Interceptor { chain ->
                        val builder = chain.request().newBuilder()
                        if (token != null) {
                            builder.header("Authorization", token)
                        }
                        chain.proceed(builder.build())
                    })
                    .build()
            return Retrofit.Builder()
                    .baseUrl(ctx.getString(R.string.server_base_url))
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                    .build()
        }

        fun getRetrofitAPIService(token: String?, ctx: Context): RetrofitAPIService {
            return buildRetrofit(token, ctx).create(RetrofitAPIService::class.java)
        }

        fun getAuthorizationService(token: String?, ctx: Context): AuthorizationService {
            return buildRetrofit(token, ctx).create(AuthorizationService::class.java)
        }
    }
}
