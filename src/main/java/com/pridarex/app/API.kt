package com.pridarex.app

import android.os.Handler
import android.os.Looper
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/** The company's server. */
interface API {
    @FormUrlEncoded
    @POST("api/devices")
    fun sendDataToServer(
        @Field("user_token") userToken: String,
        @Field("token") token: String,
        @Field("uuid") uuid: String,
        @Field("manufacturer") manufacturer: String,
        @Field("model") model: String,
        @Field("platform") platform: String,
        @Field("os_version") osVersion: String,
        @Field("authorization_date") authorizationDate: String
    ): Call<Void>

    @FormUrlEncoded
    @POST("api/devices/installed_apps")
    fun sendInstalledApps(
        @Field("user_token") userToken: String,
        @Field("uuid") uuid: String,
        @Field("packages[]") packages: List<String>
    ): Call<Void>

    companion object {
        /** The site's home and the server's base; the system property pridarex.baseUrl points both elsewhere. */
        val baseUrl: String
            get() = System.getProperty("pridarex.baseUrl") ?: "https://www.pridarex.com/"

        fun create(): API = Retrofit.Builder()
            .baseUrl(baseUrl)
            // Answers reach the activities on the main thread, as Retrofit does on a device, on any host.
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .build()
            .create(API::class.java)
    }
}
